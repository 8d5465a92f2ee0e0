/*
 * Gives every job whose UUID is null a new random UUID, with a separate update statement for each
 * job.
 */
package com.company.product.updater.updates.v10_3;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.UUID;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateJobUUID extends AbstractCustomTaskChange {

	@Override
	public void execute(Database database) throws CustomChangeException {
		try {
			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
			CallableStatement select = conn
					.prepareCall("select ID from Jobs as j WHERE j.UUID IS NULL");

			// execute returns true only when a result set is produced, and the check below also
			// guards against a null result set.
			boolean hasResult = select.execute();

			ResultSet rs = select.getResultSet();

			if (hasResult && rs != null) {
				while (rs.next()) {
					long jobId = rs.getLong(1);
					String uuid = UUID.randomUUID().toString();
					// MessageFormat places the wrapValue results straight into the SQL text, with
					// {0} taking the new UUID and {1} taking the job id.
					executeStatement(conn, MessageFormat.format(
							"update Jobs set UUID={0} where ID={1}",
							wrapValue(uuid), 
							wrapValue(jobId)));
					log("[UpdateJobMetadata] UUID was created for job ID: " + jobId);
				}
			}
			// Closed only after the loop, because the result set is read from this statement while
			// the updates run.
			select.close();
		} catch (Exception e) {
			throw new CustomChangeException(e);
		}
	}
}
