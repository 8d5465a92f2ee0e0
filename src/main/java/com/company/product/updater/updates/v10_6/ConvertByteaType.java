/*
 * Converts a fixed set of columns to BYTEA holding encrypted bytes, as a Liquibase custom change.
 * For each table and column in the map, execute runs four steps on the raw JDBC connection, in
 * this order: add a BYTEA temp column, copy each non-null value into it encrypted and keyed by row
 * id, drop the original column, then rename the temp column to the original name. Any failure is
 * wrapped in a CustomChangeException.
 */
package com.company.product.updater.updates.v10_6;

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

/*
 * Moves each listed column to a BYTEA column holding the encrypted value: a temp column is added and filled,
 * then the old column is dropped and the temp column is renamed.
 */
public class ConvertByteaType extends AbstractCustom6_0TaskChange {

   @Override
   public void execute(Database database) throws CustomChangeException {
      try {
         // The cast assumes Liquibase handed over a JdbcConnection. Any other connection type
         // throws a ClassCastException, which the catch below wraps.
         final Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

         final Map<String, String[]> map = prepareTablesMap();

         int columnCount = 0;
         // HashMap iteration order is unspecified, so tables run in no fixed order, while each
         // table's columns follow their array order.
         for (final String table : map.keySet()) {
            log(MessageFormat.format("Processing {0} table", table));
            for (final String column : map.get(table)) {
               // For example, "password" gives the temp column "passwordTemp". If a column with
               // that name already exists, adding it fails and the whole change aborts.
               final String columnTemp = column + "Temp";
               prepareTable(conn, table, columnTemp);
               convertTable(conn, table, column, columnTemp);
               // The drop comes only after convertTable has copied every row, and the rename must
               // follow the drop because the original name is still taken until then.
               dropColumn(conn, table, column);
               renameColumn(conn, table, columnTemp, column);
               columnCount++;
            }
         }

         // With the current map this reports 8 tables and 16 columns.
         log(MessageFormat.format("Processed {0} tables and {1} columns", map.keySet().size(), columnCount));
      }
      catch (final Exception e) {
         throw new CustomChangeException(e);
      }
   }

   /**
    * Keys are table names and values are the columns to convert in that table. Each table has one
    * entry, so a second put for the same table would replace its column list.
    */
   private Map<String, String[]> prepareTablesMap() {
      final Map<String, String[]> map = new HashMap<String, String[]>();
      map.put("oraclerman_DiscoveryItems", new String[] { "osPassword", "osPasswordPrevious", "dbPassword", "dbPasswordPrevious" });
      map.put("hpe3par_DiscoveryItems", new String[] { "password", "passwordPrevious" });
      map.put("vcloud_DiscoveryItems", new String[] { "password", "passwordPrevious" });
      map.put("vcloud_VirtualCenters", new String[] { "password", "passwordPrevious" });
      map.put("SelfBackupOptions", new String[] { "protectionPassword" });
      map.put("UserTwoFaInfo", new String[] { "secretKey", "qrCode", "backupCodes" });
      map.put("SiteRecoveryRunScriptActionDetails", new String[] { "password" });
      map.put("RemoteNodesRuntimeInfo", new String[] { "PasswordPrevious" });
      return map;
   }

   private void prepareTable(
      final Connection conn,
      final String table,
      final String column) throws SQLException {
      // The added column is null in every row, and rows whose original value is null are never
      // updated, so they stay null after the rename.
      final CallableStatement addColumn = conn.prepareCall(MessageFormat.format("alter table {0} add {1} BYTEA", table, column));
      addColumn.execute();
      addColumn.close();
   }

   private void convertTable(
      final Connection conn,
      final String table,
      final String column,
      final String columnTemp) throws SQLException {
      // Only rows with a non-null value are read, and each table must have an id column readable
      // as a long.
      final CallableStatement select = conn.prepareCall(MessageFormat.format("select id, {0} from {1} where {0} is not null", column, table));
      // execute returns true only when the first result is a ResultSet. If no rows come back,
      // nothing is copied and execute still goes on to drop the column.
      final boolean hasResult = select.execute();
      final ResultSet rs = select.getResultSet();
      if (hasResult && rs != null) {
         while (rs.next()) {
            final long id = rs.getLong(1);
            // The value is read as a String, whatever the column's current type, before it is
            // handed to encryption.
            final String value = rs.getString(2);
            try {
               updateBytea(conn, table, columnTemp, id, value);
            }
            catch (final Exception e) {
               // A row that fails stops the conversion, so the old column is not dropped.
               throw new SQLException(e);
            }
         }
      }
      select.close();
   }

   private void updateBytea(
      final Connection conn,
      final String table,
      final String column,
      final long id,
      final String value) throws SQLException, EncryptionException {
      // Issues one UPDATE per row, matched by id. An EncryptionException from
      // DatabaseEncryptionUtils.encryptToBytes reaches convertTable, which rethrows it as an
      // SQLException.
      executeStatement(conn, MessageFormat.format("update {0} set {1} = {2} where id = {3}", table, column, DatabaseEncryptionUtils.encryptToBytes(value), wrapValue(Long.valueOf(id))));
   }

   private void dropColumn(
      final Connection conn,
      final String table,
      final String column) throws SQLException {
      final CallableStatement dropColumn = conn.prepareCall(MessageFormat.format("alter table {0} drop column {1}", table, column));
      dropColumn.execute();
      dropColumn.close();
   }

   private void renameColumn(
      final Connection conn,
      final String table,
      final String oldName,
      final String newName) throws SQLException {
      // After this rename, the column keeps its original name but now has the BYTEA type and holds
      // the encrypted values.
      final CallableStatement dropColumn = conn.prepareCall(MessageFormat.format("alter table {0} rename column {1} to {2}", table, oldName, newName));
      dropColumn.execute();
      dropColumn.close();
   }
}
