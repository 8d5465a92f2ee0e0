/*
 * Migration step that appends one monitoring permission to the permissions of every role in ROLES
 * with a single update statement, wrapping failures in CustomChangeException.
 */
package com.company.product.updater.updates.v10_5;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateMonitoringRole extends AbstractCustomTaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            // setup role permissions for monitoring
            String sSql = "update ROLES set PERMISSIONS = case when ISADMINISTRATOR is TRUE or ID = 6 then concat(PERMISSIONS, ';', 'PERMISSION_MONITORING__FULL_ACCESS') when ID = 2 AND NAME = 'View only' then concat(PERMISSIONS, ';', 'PERMISSION_MONITORING__VIEW_ONLY') else concat(PERMISSIONS, ';', 'PERMISSION_MONITORING__NO_ACCESS') end";
            executeStatement(conn, sSql);

        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }


}
