/*
 * Adds finer-grained edit permissions for real-time replication jobs to every role in a single
 * UPDATE of ROLES.PERMISSIONS, covering source, target, networks, re-IP, schedule, retention and
 * options. It splits roles the same way as the base replication permissions: administrator roles
 * and IDs 4, 6 and 7 get FULL_ACCESS for all seven areas, and all others get NO_ACCESS for all
 * seven.
 */
package com.company.product.updater.updates.v10_9;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateRealtimeReplicationJobRoleMore extends AbstractCustomTaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            // Each branch appends exactly seven entries joined by ';'. For example, an
            // administrator's 'A;B' becomes
            // 'A;B;PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_SOURCE__FULL_ACCESS;...', so every
            // role ends up with one entry per edit area whatever its access level.
            String sSql = "update ROLES set PERMISSIONS = case " +
                    "when ISADMINISTRATOR is TRUE or ID in (4,6,7)" +
                        "then concat(PERMISSIONS, ';', " +
                            "'PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_SOURCE__FULL_ACCESS;" +
                            "PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_TARGET__FULL_ACCESS;" +
                            "PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_NETWORKS__FULL_ACCESS;" +
                            "PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_RE_IP__FULL_ACCESS;" +
                            "PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_SCHEDULE__FULL_ACCESS;" +
                            "PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_RETENTION__FULL_ACCESS;" +
                            "PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_OPTIONS__FULL_ACCESS') " +
                    "else concat(PERMISSIONS, ';', " +
                            "'PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_SOURCE__NO_ACCESS;" +
                            "PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_TARGET__NO_ACCESS;" +
                            "PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_NETWORKS__NO_ACCESS;" +
                            "PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_RE_IP__NO_ACCESS;" +
                            "PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_SCHEDULE__NO_ACCESS;" +
                            "PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_RETENTION__NO_ACCESS;" +
                            "PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_OPTIONS__NO_ACCESS') " +
                    "end";

            CallableStatement updateCall = conn.prepareCall(sSql);
            updateCall.executeUpdate();
            updateCall.close();
        }
        catch (Exception e) {
            // Any failure, including a failed cast of the connection or a SQL error, is wrapped so
            // that Liquibase reports the change as failed.
            throw new CustomChangeException(e);
        }
    }
}
