/*
 * Data migration step, run through Liquibase, that copies custom savepoint retention data onto job
 * execution rows. execute unwraps the JDBC connection and passes it to
 * updateLastRunInfoOnJobExecution. That method reads each job execution with a non-null custom
 * retention value, together with the schedule ids of its steps, and issues one update per result
 * row. Any failure, SQL or otherwise, is rethrown as a CustomChangeException.
 */
package com.company.product.updater.updates.v10_3_2;

import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateCustomSavepointRetentionJobRunInformation extends AbstractCustomTaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            updateLastRunInfoOnJobExecution(conn);
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void updateLastRunInfoOnJobExecution(Connection conn) throws SQLException {
        // Grouping by execution id and schedule id gives one row per distinct schedule among an
        // execution's steps. The left outer join keeps executions that have no steps, and for
        // those the schedule id comes back as SQL NULL.
        String sqlStr = "select je.id, je.customretentiondays, jes.scheduleid, max(jes.finished) from jobexecutions je left outer join jobexecutionsteps jes on je.id = jes.jobexecution where je.customretentiondays is not null group by je.id, jes.scheduleid " ;
       try( CallableStatement select = conn.prepareCall(sqlStr);){
            // Every row gets the same time option, the ordinal of DAYS.
            int customKeepSavepointType = JobScheduleConstants.CustomKeepSavepointType.DAYS.ordinal();
            boolean hasResult = select.execute();
            ResultSet rs = select.getResultSet();
            if (hasResult && rs != null) {
                int count = 0;
                while (rs.next()) {
                    long jeId = rs.getLong(1);
                    String customRetentionDays = rs.getString(2);
                    // getLong returns 0 for a SQL NULL, so executions without steps pass 0 here.
                    long scheduleId = rs.getLong(3);
                    count++;
                    // If an execution has steps under two schedules, two rows arrive and the same
                    // execution row is updated twice. With no ORDER BY in the query, which
                    // schedule id remains is not fixed.
                    try(CallableStatement call1 = conn.prepareCall(MessageFormat.format("update JobExecutions set JeCusRtnKeepSpCount={0}, JeCusRtnTimeOption={1}, JeScheduleId={2} where id={3}", customRetentionDays, customKeepSavepointType, wrapValue(scheduleId), wrapValue(jeId)));){
                        call1.execute();
                    }
                    count++;
                }
                if( count == 0) {
                    System.out.println("no last run custom savepoint retention info update.");
                }
            } else {
                System.out.println("no last run custom savepoint retention info update.");
            }
        }
    }
}
