/*
 * Appends two recovery permissions to the semicolon-separated PERMISSIONS text of every row in
 * ROLES, in a Liquibase custom change. The update has no where clause, so each role gets one of
 * two sets of entries; any failure is wrapped in a CustomChangeException.
 */
package com.company.product.updater.updates.v10_7;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateJobRecoveryExchangeRole extends AbstractCustomTaskChange {

	@Override
	public void execute(Database database) throws CustomChangeException {

		try {
			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
			// Administrators and roles with id 4 to 7 get both FULL_ACCESS entries; a role with id
			// 9 and PERMISSIONS "A" ends as "A;" followed by both NO_ACCESS entries.
			String sSql = "update ROLES set PERMISSIONS = case when ISADMINISTRATOR is TRUE or ID in (4,5,6,7)"
					+ "then concat(PERMISSIONS, ';', 'PERMISSION_JOB_RECOVERY_EXCHANGE_VIEW_MESSAGE_CONTENT__FULL_ACCESS;"
					+ "PERMISSION_JOB_RECOVERY_EXCHANGE_RECOVER_TO_DIFFERENT_MAILBOX__FULL_ACCESS')"
					+ " else concat(PERMISSIONS, ';', 'PERMISSION_JOB_RECOVERY_EXCHANGE_VIEW_MESSAGE_CONTENT__NO_ACCESS;"
					+ "PERMISSION_JOB_RECOVERY_EXCHANGE_RECOVER_TO_DIFFERENT_MAILBOX__NO_ACCESS') end";
			CallableStatement updateCall = conn.prepareCall(sSql);
			updateCall.executeUpdate();
			updateCall.close();
		} catch (Exception ex) {
			throw new CustomChangeException(ex);
		}
	}
}
