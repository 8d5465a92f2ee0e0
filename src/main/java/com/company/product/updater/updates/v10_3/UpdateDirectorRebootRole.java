/*
 * Appends a director-service-reboot permission to each role in ROLES. Administrator roles get full
 * access, roles with tenant type 2 get no access, and all other roles keep their permissions
 * unchanged.
 */
package com.company.product.updater.updates.v10_3;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateDirectorRebootRole extends AbstractCustomTaskChange {

	@Override
	public void execute(Database database) throws CustomChangeException {
		try {
			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
			// The administrator case is checked first, so an administrator role with tenant type 2
			// still gets full access. The new entry is joined onto the existing list with ';'.
			String sql = "update ROLES set PERMISSIONS = case when ISADMINISTRATOR is TRUE " +
					" then concat(PERMISSIONS, ';', 'PERMISSION_CONF_GENERAL_OTHER_SETTINGS_DIRECTOR_SERVICE_REBOOT__FULL_ACCESS')" +
					" when TENANTTYPE = 2 then concat(PERMISSIONS, ';', 'PERMISSION_CONF_GENERAL_OTHER_SETTINGS_DIRECTOR_SERVICE_REBOOT__NO_ACCESS') " +
					" else PERMISSIONS end";
			executeStatement(conn, sql);
		} catch (Exception e) {
			throw new CustomChangeException(e);
		}
	}
}
