/*
 * Converts the added and updated columns of a fixed set of tables to BIGINT in a Liquibase custom
 * change. execute walks the map from prepareTablesMap and, for each column, runs prepareTable,
 * convertTable, dropColumn and renameColumn in that order on the one JDBC connection taken from
 * the Liquibase database. Values are copied one row at a time by id, so every listed table needs
 * an id column. Any failure is wrapped in a CustomChangeException and ends the change.
 */
package com.company.product.updater.updates.v10_7;

import com.company.product.updater.updates.v6_0.AbstractCustom6_0TaskChange;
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

public class ConvertDateType extends AbstractCustom6_0TaskChange {

	@Override
	public void execute(Database database) throws CustomChangeException {
		try {

			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

			Map<String, String[]> tables = prepareTablesMap();

			// Counts converted columns; with seven tables of two columns each, a full run logs 7
			// tables and 14 columns.
			int columnCount = 0;

			// The map is a HashMap, so tables come in no set order, while the columns of one table
			// keep their array order.
			for (String table : tables.keySet()) {

				log(MessageFormat.format("Processing {0} table", table));

				for (String column : tables.get(table)) {

					// copy the values into a new BIGINT column, then replace the old column with it
					String columnTemp = column + "Temp";

					// For column updated the steps add updatedTemp, fill it, drop updated and
					// rename updatedTemp to updated, so the column keeps its name but ends as
					// BIGINT; the rename only works once the original is gone.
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

	/**
	 * Maps each table to the columns to convert; every table here has the same pair.
	 */
	private Map<String, String[]> prepareTablesMap() {

		Map<String, String[]> map = new HashMap<>();

		map.put("office365_Teams", new String[] { "added", "updated" });
		map.put("office365_TeamChannels", new String[] { "added", "updated" });
		map.put("wasabi_DiscoveryItems", new String[] { "added", "updated" });
		map.put("wasabi_Regions", new String[] { "added", "updated" });
		map.put("wasabi_Bucket", new String[] { "added", "updated" });
		map.put("backblaze_DiscoveryItems", new String[] { "added", "updated" });
		map.put("backblaze_Bucket", new String[] { "added", "updated" });

		return map;
	}

	private void prepareTable(Connection conn, String table, String column) throws SQLException {

		String sql = MessageFormat.format("alter table {0} add {1} BIGINT", table, column);
		CallableStatement statement = conn.prepareCall(sql);
		statement.execute();
		statement.close();
	}

	private void convertTable(Connection conn, String table, String column, String columnTemp) throws SQLException {

		// Only non-null values are copied, so rows holding null keep null in the new column after
		// the swap.
		String sql = MessageFormat.format("select id, {0} from {1} where {0} is not null", column, table);

		CallableStatement statement = conn.prepareCall(sql);

		boolean hasResult = statement.execute();

		ResultSet rs = statement.getResultSet();

		if (hasResult && rs != null) {
			while (rs.next()) {
				long id = rs.getLong(1);
				// The value is read as text and placed into the update unchanged, so it must
				// already be a literal the database accepts for a BIGINT.
				String millis = rs.getString(2);

				// A row that fails to update is printed and the error is thrown on, so the
				// conversion stops before the old column is dropped.
				try {
					updateDate(conn, table, columnTemp, id, millis);
				} catch (Exception ex) {
					ex.printStackTrace();
					throw ex;
				}

			}
		}

		statement.close();
	}

	/**
	 * Builds one update per row by formatting the table, column, value and the id, passed through
	 * the inherited wrapValue, into the SQL text.
	 */
	private void updateDate(Connection conn, String table, String column, long id, String millis) throws SQLException {

		String sql = MessageFormat.format("update {0} set {1} = {2} where id = {3}", table, column, millis, wrapValue(id));

		CallableStatement statement = conn.prepareCall(sql);
		statement.execute();
		statement.close();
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
