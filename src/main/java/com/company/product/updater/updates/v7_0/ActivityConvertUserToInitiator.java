/*
 * Fills the InitiatorId column of every Activity row from its userId, as a database update step.
 * It reads all id/userId pairs. For each row it sets InitiatorId to the USER initiator's string, a
 * hyphen and the user id, then logs the change and counts it. A count of zero produces a "nothing
 * to convert" log line.
 */
package com.company.product.updater.updates.v7_0;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class ActivityConvertUserToInitiator extends AbstractCustomTaskChange
{
    @Override
    public void execute(Database database) throws CustomChangeException
    {
        try
        {
            log("converts userId -> initiatorId in activity table.");

            // retrieve connection
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            // retrieve columns
            CallableStatement call = conn.prepareCall("select id, userId from Activity");

            boolean hasResult = call.execute();

            int count = 0;

            if (hasResult && call.getResultSet() != null)
            {
                ResultSet rs = call.getResultSet();

                while (rs.next())
                {
                    // for each activity
                    long id = rs.getLong(1);
                    // getLong returns 0 for SQL NULL, so such a row gets the USER string followed
                    // by "-0".
                    long userId = rs.getLong(2);

                    log("processing Activity with ID: " + id);

                    // The values are written into the SQL text through wrapValue, so the prepared
                    // statement has no parameters. For user id 42 the new value is the USER
                    // constant's toString followed by "-42".
                    try (PreparedStatement stmt = conn.prepareStatement(
                            MessageFormat.format("update Activity set InitiatorId={0} where id={1}",
                            wrapValue(AbstractRequest.INITIATOR.USER.toString() + "-" + userId), wrapValue(id))))
                    {
                        stmt.executeUpdate();
                    }

                    log(MessageFormat.format("convert userid {0} to intiatorId '{1}'", userId, AbstractRequest.INITIATOR.USER.toString() + "-" + userId));

                    count++;
                }
            }

            // count stays 0 when the table is empty or the call yields no result set.
            if (count == 0)
                log("nothing to convert.");

            call.close();
        }
        catch (Exception e)
        {
            throw new CustomChangeException(e);
        }
    }
}
