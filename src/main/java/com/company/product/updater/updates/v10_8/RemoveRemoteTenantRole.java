/*
 * Deletes the ROLES rows named Remote tenant in a Liquibase custom change, but leaves them in
 * place when UserdataSettingsServiceImpl reports multitenant mode.
 */
package com.company.product.updater.updates.v10_8;

import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class RemoveRemoteTenantRole extends AbstractCustomTaskChange {

	@Override
	public void execute(final Database database) throws CustomChangeException {

		try {
			if (UserdataSettingsServiceImpl.isMultitenantMode()) {
				return;
			}

			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
			String sql = "delete from ROLES where NAME = 'Remote tenant'";
			final CallableStatement call = conn.prepareCall(sql);
			call.executeUpdate();
			call.close();
		} catch (Exception ex) {
			// Any failure, including one from the mode check, reaches the caller with this fixed
			// message only; the original exception is not passed on.
			throw new CustomChangeException("error while delete roles Remote tenant");
		}

	}

}
