/*
 * Removes the unique constraint and the index on the UUID column of VMWARE_HOSTS, first looking
 * their names up in the catalog because the drop statements need the actual names. Each lookup has
 * a default query and a PostgreSQL variant, chosen by product name. The first name found is
 * dropped through a Liquibase statement, and if neither lookup finds anything the change only logs
 * to standard error.
 */
package com.company.product.updater.updates.v3_2;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.DropIndexStatement;
import liquibase.statement.core.DropUniqueConstraintStatement;

public class DropUniqueConstraintFromEsxUuid implements CustomTaskChange {

	@Override
	public void execute(Database database) throws CustomChangeException {
		try {
			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
			String sql1 = "select CONSTRAINT_NAME " +
					" from information_schema.constraints " +
					" where table_name='VMWARE_HOSTS' and COLUMN_LIST='UUID'";

			// PostgreSQL folds unquoted identifiers to lower case, so the table and column are
			// matched in lower case there, while the default query uses upper case.
			if (database.getDatabaseProductName().equalsIgnoreCase("postgresql")) {
				sql1 = "select CONSTRAINT_NAME " +
						" from INFORMATION_SCHEMA.KEY_COLUMN_USAGE " +
						" where table_name='vmware_hosts' and column_name='uuid'";
			}

			CallableStatement call = conn.prepareCall(sql1);

			// execute() returns true when the first result is a result set. Only the first row is
			// used, so a second matching constraint would stay in place.
			boolean hasConstraint = call.execute();
			if (hasConstraint && call.getResultSet() != null) {
				ResultSet rs = call.getResultSet();
				if (rs.next()) {
					String constraintName = rs.getString(1);
					SqlStatement statement = new DropUniqueConstraintStatement(null, null,
							"vmware_hosts", constraintName);
					database.execute(new SqlStatement[] { statement }, Collections.emptyList());
				}
				else {
					hasConstraint = false;
				}
			}

			// This query runs after the constraint drop, so it only sees indexes that still exist
			// at that point.
			String sql2 = "select INDEX_NAME " +
					" from information_schema.indexes " +
					" where table_name='VMWARE_HOSTS' and COLUMN_NAME='UUID'";

			if (database.getDatabaseProductName().equalsIgnoreCase("postgresql")) {
				// pg_get_indexdef returns the CREATE INDEX text, and the greedy regex keeps what
				// lies inside the last parentheses. For example, '... USING btree (uuid)' gives
				// 'uuid', while '(uuid, name)' gives 'uuid, name', which does not match.
				sql2 = "SELECT  ix.relname AS index_name " +
						"FROM pg_index i " +
						"JOIN pg_class t ON t.oid = i.indrelid " +
						"JOIN pg_class ix ON ix.oid = i.indexrelid " +
						"WHERE t.relname = 'vmware_hosts' " +
						"and regexp_replace(pg_get_indexdef(indexrelid), '.*\\((.*)\\)', '\\1') = 'uuid'";
			}

			call = conn.prepareCall(sql2);

			boolean hasIndex = call.execute();
			if (hasIndex && call.getResultSet() != null) {
				ResultSet rs = call.getResultSet();
				if (rs.next()) {
					String indexName = rs.getString(1);
					SqlStatement statement = new DropIndexStatement(indexName, null, null,
							"vmware_hosts", "uuid");
					database.execute(new SqlStatement[] { statement }, Collections.emptyList());
				}
				else {
					hasIndex = false;
				}
			}

			// Each flag ends false when its query gave no result set or no rows.
			if (!hasConstraint && !hasIndex) {
				System.err.println("DropUniqueConstraintFromEsxUuid: No result received when querying for UUID constraint. Skipping.");
			}
		}
		catch (Exception e) {
			throw new CustomChangeException(e);
		}
	}

	@Override
	public String getConfirmationMessage() {
		return null;
	}

	@Override
	public void setUp() throws SetupException {
	}

	@Override
	public void setFileOpener(ResourceAccessor resourceAccessor) {
	}

	@Override
	public ValidationErrors validate(Database database) {
		return null;
	}
}
