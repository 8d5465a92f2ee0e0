/*
 * Grants the real-time replication job permissions to every role by appending a
 * semicolon-separated group of five entries to ROLES.PERMISSIONS in one UPDATE. Administrator
 * roles and IDs 4, 6 and 7 get full access to the job and all its actions. All other roles can
 * view the job but cannot run, stop, create or edit it.
 */
package com.company.product.updater.updates.v10_9;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateRealtimeReplicationJobRole extends AbstractCustomTaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            // There is no WHERE clause and no check for entries already present, so each execution
            // appends the group to every row again; the ';' passed to concat separates the new
            // group from the existing list.
            String sSql = "update ROLES set PERMISSIONS = case " +
                    "when ISADMINISTRATOR is TRUE or ID in (4,6,7)" +
                        "then concat(PERMISSIONS, ';', " +
                            "'PERMISSION_JOB_REAL_TIME_REPLICATION__FULL_ACCESS;" +
                            "PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT__FULL_ACCESS;" +
                            "PERMISSION_JOB_REAL_TIME_REPLICATION_VIEW__FULL_ACCESS;" +
                            "PERMISSION_JOB_REAL_TIME_REPLICATION_RUN_STOP__FULL_ACCESS;" +
                            "PERMISSION_JOB_REAL_TIME_REPLICATION_CREATE__FULL_ACCESS') " +
                    "else concat(PERMISSIONS, ';', " +
                        "'PERMISSION_JOB_REAL_TIME_REPLICATION__VIEW_ONLY;" +
                            "PERMISSION_JOB_REAL_TIME_REPLICATION_VIEW__FULL_ACCESS;" +
                            "PERMISSION_JOB_REAL_TIME_REPLICATION_RUN_STOP__NO_ACCESS;" +
                            "PERMISSION_JOB_REAL_TIME_REPLICATION_CREATE__NO_ACCESS;" +
                            "PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT__NO_ACCESS') " +
                        "end";

            CallableStatement updateCall = conn.prepareCall(sSql);
            updateCall.executeUpdate();
            updateCall.close();
        }
        catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }
}
