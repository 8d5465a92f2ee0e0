/*
 * Turns the boolean ApplicationAware column of every JobOptions row into an ApplicationAwareMode
 * value, stored as an enum ordinal in the same row. execute unwraps the JDBC connection and
 * delegates to convertAppAwareFlag; any failure becomes a CustomChangeException.
 */
package com.company.product.updater.updates.v6_0;

import com.company.product.services.job.management.core.model.JobOptions;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

/**
 * Application aware flag converter.
 */
public class ConvertJobAppAwareFlag extends AbstractCustom6_0TaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            convertAppAwareFlag(conn);
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void convertAppAwareFlag(Connection conn) throws SQLException, CustomChangeException {
        CallableStatement call = conn.prepareCall("select Id, ApplicationAware from JobOptions");
        boolean hasResult = call.execute();

        int count = 0;

        // Rows are processed only when the select yields a result set; otherwise count stays 0 and
        // the nothing-to-update message is logged.
        if (hasResult && call.getResultSet() != null) {
            ResultSet rs = call.getResultSet();
            while (rs.next()) {
                long jobOptionsId = rs.getLong(1);
                boolean appAwareFlag = rs.getBoolean(2);

                log("processing JobOptions with ID: " + jobOptionsId);

                // update job options

                CallableStatement updateCall = conn.prepareCall(MessageFormat.format("update JobOptions set ApplicationAwareMode={0} where id={1}",
                        appAwareFlag ? JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.ordinal() : JobOptions.APP_AWARE_MODE.NONE.ordinal(),
                        wrapValue(jobOptionsId)));
                // true maps to the ordinal of VSS_IGNORE_ERRORS, and false, including a NULL
                // column that getBoolean reads as false, maps to the ordinal of NONE; the stored
                // number depends on the declaration order of APP_AWARE_MODE.
                updateCall.execute();
                updateCall.close();

                log(MessageFormat.format("app aware mode is {0} for JobOptions ID {1}",
                        appAwareFlag ? JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS : JobOptions.APP_AWARE_MODE.NONE,
                        jobOptionsId));

                count++;
            }
        }

        if (count == 0) {
            log("no AppAware flags, nothing to update.");
        }

        // Closing the statement closes its result set as well.
        call.close();
    }
}
