/*
 * Splits the combined InitiatorId text of each Activity row into an initiator ordinal and a
 * userId, as a database update step. It reads values in the "initiator-id" form that the
 * user-to-initiator conversion writes. The part before the first hyphen becomes an
 * AbstractRequest.INITIATOR through DtoHelperService.convertTo and is mapped to an
 * Activity.INITIATOR: USER to USER, SCHEDULE to SCHEDULE, SYSTEM to AUTOMATIC. Any other constant
 * throws FeatureNotSupportedException, which ends the whole step as a CustomChangeException.
 */
package com.company.product.updater.updates.v7_0;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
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

public class ActivityRefactorInitiatorIdColumn extends AbstractCustomTaskChange
{
    @Override
    public void execute(Database database) throws CustomChangeException
    {
        try
        {
            log("refactor initiator-id column in activity table.");

            // retrieve connection
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            // retrieve columns
            CallableStatement call = conn.prepareCall("select id, initiatorId from Activity");

            boolean hasResult = call.execute();

            int count = 0;

            if (hasResult && call.getResultSet() != null)
            {
                ResultSet rs = call.getResultSet();

                while (rs.next())
                {
                    // for each activity
                    long id = rs.getLong(1);
                    String initiatorId = rs.getString(2);

                    // For example, "USER-42" splits into ["USER", "42"]. A value without a hyphen
                    // gives one element, which is enough for non-user initiators because the
                    // second element is read only for USER.
                    String[] initiatorIds = initiatorId.split("-");
                    AbstractRequest.INITIATOR requestInitiator = DtoHelperService.convertTo(AbstractRequest.INITIATOR.class, initiatorIds[0]);

                    Activity.INITIATOR initiator = null;

                    switch (requestInitiator)
                    {
                        case USER:
                            initiator = Activity.INITIATOR.USER;
                            break;
                        case SCHEDULE:
                            initiator = Activity.INITIATOR.SCHEDULE;
                            break;
                        case SYSTEM:
                            initiator = Activity.INITIATOR.AUTOMATIC;
                            break;
                        default:
                            throw new FeatureNotSupportedException("Activity initiator not support: " + requestInitiator.toString());
                    }

                    Long userId = null;

                    // Only USER rows carry a user id; for SCHEDULE and AUTOMATIC rows userId stays
                    // null and is written as such.
                    if (initiator == Activity.INITIATOR.USER)
                    {
                        // Long.valueOf throws NumberFormatException for a non-numeric part, which
                        // aborts the step.
                        userId = (initiatorIds[1] != null) ? Long.valueOf(initiatorIds[1]) : null;
                    }

                    log("processing Activity with ID: " + id);

                    // The initiator is stored as its ordinal, so the numbers written depend on the
                    // declaration order of Activity.INITIATOR.
                    try (PreparedStatement stmt = conn.prepareStatement(
                            MessageFormat.format("update Activity set initiator={0}, userId = {1} where id={2}",
                                    wrapValue(initiator.ordinal()), wrapValue(userId), wrapValue(id))))
                    {
                        stmt.executeUpdate();
                    }

                    log(MessageFormat.format("refactored initiatorId {0} to intiator '{1}' & userId {2}", initiatorId, initiator.toString(), userId));

                    count++;
                }
            }

            // A zero count means no rows were read.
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
