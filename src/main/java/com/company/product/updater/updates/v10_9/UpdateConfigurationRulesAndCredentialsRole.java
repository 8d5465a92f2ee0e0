/*
 * Appends one scan-server credentials permission to the PERMISSIONS string of every ROLES row, as
 * a single UPDATE run on the JDBC connection underneath Liquibase.
 */
package com.company.product.updater.updates.v10_9;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateConfigurationRulesAndCredentialsRole extends AbstractCustomTaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            // Administrator roles and the role with ID 6 get FULL_ACCESS and every other role gets
            // NO_ACCESS; a NULL ISADMINISTRATOR is not TRUE, so that row falls to the else branch.
            String sSql = "update ROLES set PERMISSIONS = case " +
                    "when ISADMINISTRATOR is TRUE or ID = 6 then concat(PERMISSIONS, ';', 'PERMISSION_CONF_RU_CRE_SCAN_SERVERS__FULL_ACCESS') " +
                    "else concat(PERMISSIONS, ';', 'PERMISSION_CONF_RU_CRE_SCAN_SERVERS__NO_ACCESS') end";

            CallableStatement updateCall = conn.prepareCall(sSql);
            updateCall.executeUpdate();
            updateCall.close();
        }
        catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }
}
