/*
 * Gives every existing JobObjects row its own new JobObjectRuntimeInfo row, as a Liquibase custom
 * change. For each selected ID it inserts a default-values row, reads back the generated key and
 * writes that key into JobObjects.JobObjectRuntimeInfoId, so N job objects yield N new
 * runtime-info rows linked one to one. Any SQL error or missing key propagates out of execute as a
 * CustomChangeException.
 */
package com.company.product.updater.updates.v6_0;

import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class CreateJobObjectRuntimeInfo extends AbstractCustom6_0TaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try
        {
            Connection conn = ((JdbcConnection)database.getConnection()).getUnderlyingConnection();
            convertJobObjects(conn);
        }
        catch (Exception e)
        {
            throw new CustomChangeException(e);
        }
    }

    private void convertJobObjects(Connection conn) throws SQLException, CustomChangeException
    {
        // iterate over all existed job objects
        CallableStatement select = conn.prepareCall("select ID from JobObjects");
        boolean hasResult = select.execute();

        ResultSet rs = select.getResultSet();
        int count = 0;
        // hasResult is true only when the select produced a ResultSet; an empty table leaves count
        // at 0 and logs "Nothing to update."
        if (hasResult && rs != null)
        {
            while (rs.next())
            {
                long jobObjectId = rs.getLong(1);
                log("processing JobObject with ID: " + jobObjectId);

                // create new JobObjectRuntimeInfo
                Long jobObjectRuntimeInfoId = createJobObjectRuntimeInfo(conn);
                // set in JobObject reference to created JobObjectRuntimeInfo
                CallableStatement update = conn.prepareCall(MessageFormat.format(
                        "update JobObjects set JobObjectRuntimeInfoId={0} where ID={1}",
                        wrapValue(jobObjectRuntimeInfoId),
                        wrapValue(jobObjectId)));
                // Runs once per job object, so each row points at the runtime-info row created for
                // it just before.
                update.execute();
                update.close();

                log("JobObjectRuntimeInfo created with ID: " + jobObjectRuntimeInfoId);
                count++;
            }
        }
        if (count == 0)
        {
            log("Nothing to update.");
        }
        select.close();
    }

    private Long createJobObjectRuntimeInfo(Connection conn) throws SQLException, CustomChangeException
    {
        // The insert supplies no columns, so the table's defaults and generated key fill the new
        // row; the key is read back through RETURN_GENERATED_KEYS.
        PreparedStatement insert = conn.prepareStatement("insert into JobObjectRuntimeInfo default values",
                Statement.RETURN_GENERATED_KEYS);
        insert.execute();

        ResultSet rs = insert.getGeneratedKeys();
        Long id = null;
        if (rs.next())
        {
            id = rs.getLong(1);
        }

        // id is null only when the driver returned no key row, and getLong yields 0 for SQL NULL,
        // so both cases stop the change before a bad reference is written.
        if (id == null || 0 == id)
            exception("Cannot find ID of created JobObjectRuntimeInfo");

        insert.close();
        return id;
    }
}
