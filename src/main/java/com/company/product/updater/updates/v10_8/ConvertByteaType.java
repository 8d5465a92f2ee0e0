/*
 * Re-stores text columns of two tenant tables as encrypted BYTEA values in a Liquibase custom
 * change. execute takes each table and column from prepareTablesMap and runs prepareTable,
 * convertTable, dropColumn and renameColumn in that order on the one JDBC connection, so each
 * column keeps its name but changes type. Each non-null value is encrypted through
 * DatabaseEncryptionUtils and written back by row id. Any failure is wrapped in a
 * CustomChangeException.
 */
package com.company.product.updater.updates.v10_8;

import com.company.product.updater.updates.v6_0.AbstractCustom6_0TaskChange;
import com.company.product.utils.encryption.EncryptionException;
import com.company.product.utils.hibernate.encryption.DatabaseEncryptionUtils;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class ConvertByteaType extends AbstractCustom6_0TaskChange {

	@Override
	public void execute(Database database) throws CustomChangeException {
		try {

			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

			Map<String, String[]> tables = prepareTablesMap();

			// With the two tables listed, a full run logs 2 tables and 6 columns.
			int columnCount = 0;

			for (String table : tables.keySet()) {

				log(MessageFormat.format("Processing {0} table", table));

				for (String column : tables.get(table)) {

					// copy the encrypted values into a new BYTEA column, then replace the old column with it
					String columnTemp = column + "Tempz";

					// For JsonInventories the steps add JsonInventoriesTempz, fill it, drop
					// JsonInventories and rename JsonInventoriesTempz back; the existing column
					// JsonInventoriesTemp is converted the same way through
					// JsonInventoriesTempTempz.
					prepareTable(conn, table, columnTemp);
					convertTable(conn, table, column, columnTemp);
					dropColumn(conn, table, column);

					renameColumn(conn, table, columnTemp, column);

					columnCount++;
				}
			}

			log(MessageFormat.format("Processed {0} tables and {1} columns", tables.keySet().size(), columnCount));

		} catch (Exception ex) {
			throw new CustomChangeException(ex);
		}
	}

	private Map<String, String[]> prepareTablesMap() {

		Map<String, String[]> map = new HashMap<>();

		// Array order is kept within a table, so JsonInventoriesTemp is converted before
		// JsonInventories.
		map.put("TenantInventoryReferences", new String[] { "JsonInventoriesTemp", "JsonInventories" });

		map.put("TenantDrafts", new String[] { "JsonInventories", "JsonRepositories", "JsonNewUsernames", "JsonNewEmails" });

		return map;
	}

	private void prepareTable(Connection conn, String table, String column) throws SQLException {

		String sql = MessageFormat.format("alter table {0} add {1} BYTEA", table, column);
		CallableStatement statement = conn.prepareCall(sql);
		statement.execute();
		statement.close();
	}

	private void convertTable(Connection conn, String table, String column, String columnTemp) throws SQLException {

		String sql = MessageFormat.format("select id, {0} from {1} where {0} is not null", column, table);

		CallableStatement statement = conn.prepareCall(sql);

		boolean hasResult = statement.execute();

		ResultSet rs = statement.getResultSet();

		if (hasResult && rs != null) {
			while (rs.next()) {
				long id = rs.getLong(1);
				// Rows whose value is null are left out by the select and stay null in the new
				// column.
				String value = rs.getString(2);

				// A failure for one row, including an encryption failure, is printed and stops
				// the migration before the old column is dropped.
				try {
					updateBytea(conn, table, columnTemp, id, value);
				} catch (Exception ex) {
					ex.printStackTrace();
					// Rewrapped as SQLException because updateBytea can also throw
					// EncryptionException, which this method does not declare.
					throw new SQLException(ex);
				}

			}
		}

		statement.close();
	}

	/**
	 * Encrypts the text with DatabaseEncryptionUtils.encryptToBytes, formats the result and the
	 * id, passed through the inherited wrapValue, into the update, and runs it with the inherited
	 * executeStatement.
	 */
	private void updateBytea(Connection conn, String table, String column, long id, String value) throws SQLException, EncryptionException {

		String sql = MessageFormat.format("update {0} set {1} = {2} where id = {3}", table, column, DatabaseEncryptionUtils.encryptToBytes(value), wrapValue(id));

		executeStatement(conn, sql);
	}

	private void dropColumn(Connection conn, String table, String column) throws SQLException {

		String sql = MessageFormat.format("alter table {0} drop column {1}", table, column);
		CallableStatement statement = conn.prepareCall(sql);
		statement.execute();
		statement.close();
	}

	private void renameColumn(Connection conn, String table, String oldName, String newName) throws SQLException {

		String sql = MessageFormat.format("alter table {0} rename column {1} to {2}", table, oldName, newName);
		CallableStatement statement = conn.prepareCall(sql);
		statement.execute();
		statement.close();
	}
}
