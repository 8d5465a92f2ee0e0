/*
 * Replaces a fixed set of columns with BIGINT columns of the same name, as a Liquibase custom
 * change. For each table and column in the map, execute runs four steps on the raw JDBC
 * connection, in this order: add a BIGINT temp column, copy each non-null value into it by row id,
 * drop the original column, and rename the temp column back. The values are copied as the text the
 * driver returns, with no conversion in between. Any exception, from SQL or from the cast, ends
 * the change as a CustomChangeException.
 */
package com.company.product.updater.updates.v10_6;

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

/*
 * Date type was changed to BIGINT. So we have to create temp column with new type, recreate the data and rename column.
 */
public class ConvertDateType extends AbstractCustom6_0TaskChange {

   @Override
   public void execute(Database database) throws CustomChangeException {
      try {
         // The cast assumes a JdbcConnection. Anything else throws a ClassCastException, which the
         // catch below wraps.
         final Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

         final Map<String, String[]> map = prepareTablesMap();

         int columnCount = 0;
         // HashMap gives no iteration order, so tables run in an unspecified order, while columns
         // within a table keep their array order.
         for (final String table : map.keySet()) {
            log(MessageFormat.format("Processing {0} table", table));
            for (final String column : map.get(table)) {
               // For example, "added" gives "addedTemp". If that name already exists in the table,
               // adding the column fails and the change aborts.
               final String columnTemp = column + "Temp";
               prepareTable(conn, table, columnTemp);
               convertTable(conn, table, column, columnTemp);
               // The drop is reached only after every row of this column was copied. The rename
               // must come after it, because the original name is in use until then.
               dropColumn(conn, table, column);
               renameColumn(conn, table, columnTemp, column);
               columnCount++;
            }
         }

         // With the current map this reports 16 tables and 33 columns.
         log(MessageFormat.format("Processed {0} tables and {1} columns", map.keySet().size(), columnCount));
      }
      catch (final Exception e) {
         throw new CustomChangeException(e);
      }
   }

   /**
    * Maps each table name to the columns to retype. Most tables list added and updated;
    * TenantDrafts lists only added; the two execution tables also list started and finished.
    */
   private Map<String, String[]> prepareTablesMap() {
      final Map<String, String[]> map = new HashMap<String, String[]>();
      map.put("hyperv_Paths", new String[] { "added", "updated" });
      map.put("aws_Tags", new String[] { "added", "updated" });
      map.put("vmware_Tags", new String[] { "added", "updated" });
      map.put("nutanix_DiscoveryItems", new String[] { "added", "updated" });
      map.put("nutanix_Clusters", new String[] { "added", "updated" });
      map.put("nutanix_Hosts", new String[] { "added", "updated" });
      map.put("nutanix_StorageContainers", new String[] { "added", "updated" });
      map.put("nutanix_Networks", new String[] { "added", "updated" });
      map.put("nutanix_VirtualMachines", new String[] { "added", "updated" });
      map.put("office365_DiscoveryItems", new String[] { "added", "updated" });
      map.put("office365_ExchangeMailboxes", new String[] { "added", "updated" });
      map.put("office365_ExchangeFolders", new String[] { "added", "updated" });
      map.put("TenantInventoryReferences", new String[] { "added", "updated" });
      map.put("TenantDrafts", new String[] { "added" });
      map.put("MaintenanceExecutions", new String[] { "added", "started", "finished" });
      map.put("SelfBackupExecutions", new String[] { "added", "started", "finished" });
      return map;
   }

   private void prepareTable(
      final Connection conn,
      final String table,
      final String column) throws SQLException {
      // The new column is null in every row. Rows whose original value is null are skipped by
      // convertTable, so they stay null.
      final CallableStatement addColumn = conn.prepareCall(MessageFormat.format("alter table {0} add {1} BIGINT", table, column));
      addColumn.execute();
      addColumn.close();
   }

   private void convertTable(
      final Connection conn,
      final String table,
      final String column,
      final String columnTemp) throws SQLException {
      // Selects only rows with a non-null value, and each table needs an id column readable as a
      // long.
      final CallableStatement select = conn.prepareCall(MessageFormat.format("select id, {0} from {1} where {0} is not null", column, table));
      // execute returns true only when the first result is a ResultSet. With no result nothing is
      // copied, and execute still continues to the drop.
      final boolean hasResult = select.execute();
      final ResultSet rs = select.getResultSet();
      if (hasResult && rs != null) {
         while (rs.next()) {
            final long id = rs.getLong(1);
            // The value is taken as text and placed in the SQL unchanged. A stored 1700000000000
            // in column added becomes "set addedTemp = 1700000000000", so the text must be
            // accepted as a BIGINT or the UPDATE fails.
            final String millis = rs.getString(2);
            try {
               updateDate(conn, table, columnTemp, id, millis);
            }
            catch (final Exception e) {
               // A failing row is printed and stops the conversion before the original column is dropped.
               e.printStackTrace();
               throw new SQLException(e);
            }
         }
      }
      select.close();
   }

   private void updateDate(
      final Connection conn,
      final String table,
      final String column,
      final long id,
      final String millis) throws SQLException {
      // Issues one UPDATE per row, keyed by the id passed through wrapValue. The millis string
      // goes in verbatim, with no quoting or number formatting.
      executeStatement(conn, MessageFormat.format("update {0} set {1} = {2} where id = {3}", table, column, millis, wrapValue(Long.valueOf(id))));
   }

   private void dropColumn(
      final Connection conn,
      final String table,
      final String column) throws SQLException {
      // Runs only after convertTable finished without throwing for this column.
      final CallableStatement dropColumn = conn.prepareCall(MessageFormat.format("alter table {0} drop column {1}", table, column));
      dropColumn.execute();
      dropColumn.close();
   }

   private void renameColumn(
      final Connection conn,
      final String table,
      final String oldName,
      final String newName) throws SQLException {
      // Gives the BIGINT temp column the original name, so later code finds the column under its
      // old name with the new type.
      final CallableStatement dropColumn = conn.prepareCall(MessageFormat.format("alter table {0} rename column {1} to {2}", table, oldName, newName));
      dropColumn.execute();
      dropColumn.close();
   }
}
