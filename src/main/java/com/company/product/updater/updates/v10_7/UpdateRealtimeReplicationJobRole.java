/*
 * Appends five real-time replication permissions to the semicolon-separated PERMISSIONS text of
 * every row in ROLES, in a Liquibase custom change. The update has no where clause, so each role
 * gets one of two sets; any failure is wrapped in a CustomChangeException.
 */
package com.company.product.updater.updates.v10_7;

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
			// Administrators and roles 4, 6 and 7 get FULL_ACCESS on all five entries; id 5 is not
			// in this list, so unless it is an administrator it gets VIEW_ONLY for the job, full
			// access to view, and no access to run/stop, create and edit.
			String sSql = "update ROLES set PERMISSIONS = case when ISADMINISTRATOR is TRUE or ID in (4,6,7)"
					+ "then concat(PERMISSIONS, ';', 'PERMISSION_JOB_REAL_TIME_REPLICATION__FULL_ACCESS;"
					+ "PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT__FULL_ACCESS;"
					+ "PERMISSION_JOB_REAL_TIME_REPLICATION_VIEW__FULL_ACCESS;"
					+ "PERMISSION_JOB_REAL_TIME_REPLICATION_RUN_STOP__FULL_ACCESS;"
					+ "PERMISSION_JOB_REAL_TIME_REPLICATION_CREATE__FULL_ACCESS')"
					+ " else concat(PERMISSIONS, ';', 'PERMISSION_JOB_REAL_TIME_REPLICATION__VIEW_ONLY;"
					+ "PERMISSION_JOB_REAL_TIME_REPLICATION_VIEW__FULL_ACCESS;"
					+ "PERMISSION_JOB_REAL_TIME_REPLICATION_RUN_STOP__NO_ACCESS;"
					+ "PERMISSION_JOB_REAL_TIME_REPLICATION_CREATE__NO_ACCESS;"
					+ "PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT__NO_ACCESS') end";
			CallableStatement updateCall = conn.prepareCall(sSql);
			updateCall.executeUpdate();
			updateCall.close();
		} catch (Exception ex) {
			throw new CustomChangeException(ex);
		}
	}
}
