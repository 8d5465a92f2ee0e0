package com.company.product.updater.updates.v6_1;

import com.company.product.updater.updates.v6_0.AbstractCustom6_0TaskChange;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Migrates every listed date column to a bigint epoch-millis column. Each value is rebuilt from
 * the column itself plus the zone name in its sibling column with a "Tz" suffix. Both columns are
 * dropped afterwards, so a second run fails at the select because the Tz column no longer exists.
 */
public class ConvertDates extends AbstractCustom6_0TaskChange {
   private static final String TABLE_AMAZON_EC2_INSTANCE = "AmazonEc2Instance";
   private static final String TABLE_AMAZON_EC2_INSTANCE_STATE_INFO = "AmazonEc2InstanceStateInfo";

   @Override
   public void execute(Database database) throws CustomChangeException {
      try {
         Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
         String databaseProductName = database.getDatabaseProductName();
         Map<String, String[]> tables = prepareTablesMap();
         int columnCount = 0;

         // HashMap gives no fixed table order. Each column is handled on its own, so the order
         // does not change the result.
         for (String table : tables.keySet()) {
            log(MessageFormat.format("Processing {0} table", table));

            // These steps must stay in this order. The Temp column must exist before it is filled,
            // and the original column must be dropped before Temp can take its name. Rows whose
            // value or zone was null, or failed to parse, end up with null in the new column.
            for (String column : tables.get(table)) {
               String columnTz = column + "Tz";
               String columnTemp = column + "Temp";
               prepareTable(conn, table, columnTemp);
               convertTable(conn, table, column, columnTz, columnTemp);
               dropColumn(conn, table, column);
               dropColumn(conn, table, columnTz);
               renameColumn(databaseProductName, conn, table, columnTemp, column);
               columnCount++;
            }
         }
         // The first count is the number of tables in the map, the second the number of columns
         // over all of them.
         log(MessageFormat.format("Processed {0} tables and {1} columns", tables.keySet().size(), columnCount));
      } catch (Exception e) {
         throw new CustomChangeException(e);
      }
   }

   // maps table to array of columnds which would be converted to epoch-millis
   // extend this if required
   private Map<String, String[]> prepareTablesMap() {
      Map<String, String[]> map = new HashMap<>();
      map.put("Events", new String[]{"added", "updated"});
      map.put("aws_Ami", new String[]{"added", "updated"});
      map.put("aws_AvailabilityZones", new String[]{"added", "updated"});
      map.put("aws_DiscoveryItems", new String[]{"added", "updated"});
      map.put("aws_Ec2Instances", new String[]{"added", "updated"});
      map.put("aws_KeyPairs", new String[]{"added", "updated"});
      map.put("aws_NetworkInterfaces", new String[]{"added", "updated"});
      map.put("aws_Regions", new String[]{"added", "updated"});
      map.put("aws_SecurityGroups", new String[]{"added", "updated"});
      map.put("aws_Subnets", new String[]{"added", "updated"});
      map.put("aws_Volumes", new String[]{"added", "updated"});
      map.put("aws_Vpcs", new String[]{"added", "updated"});
      map.put("hyperv_DiscoveryItems", new String[]{"added", "updated"});
      map.put("hyperv_Hosts", new String[]{"added", "updated"});
      map.put("hyperv_Networks", new String[]{"added", "updated"});
      map.put("hyperv_VirtualDisks", new String[]{"updated"});
      map.put("hyperv_VirtualMachines", new String[]{"added", "updated"});
      map.put("hyperv_VirtualNics", new String[]{"updated"});
      map.put("vmware_Clusters", new String[]{"added", "updated"});
      map.put("vmware_Datacenters", new String[]{"added", "updated"});
      map.put("vmware_Datastores", new String[]{"added", "updated"});
      map.put("vmware_DatastoreClusters", new String[]{"added", "updated"});
      map.put("vmware_Hosts", new String[]{"added", "updated"});
      map.put("vmware_Folders", new String[]{"added", "updated"});
      map.put("vmware_Networks", new String[]{"added", "updated"});
      map.put("vmware_ResourcePools", new String[]{"added", "updated"});
      map.put("vmware_VcHosts", new String[]{"added", "updated"});
      map.put("vmware_VirtualDisks", new String[]{"updated"});
      map.put("vmware_VirtualMachines", new String[]{"added", "updated"});
      map.put("vmware_VirtualNicks", new String[]{"updated"});
      map.put("vmware_DiscoveryItems", new String[]{"added", "updated"});

      map.put("Users", new String[]{"added", "updated", "firstLogin"});

      map.put("BackupObjects", new String[]{"updated"});
      map.put("BackupRepositories", new String[]{"added", "updated"});
      map.put("AmazonEc2Instance", new String[]{"added", "updated"});
      map.put("AmazonEc2InstanceStateInfo", new String[]{"uptimeChangeDate", "statusChangeDate", "launchDate"});
      map.put("RemoteNodes", new String[]{"added", "updated"});
      map.put("Credentials", new String[]{"added", "updated"});
      map.put("Groups", new String[]{"added", "updated"});
      map.put("JobExecutionSteps", new String[]{"started"});
      map.put("JobExecutions", new String[]{"added", "started", "finished"});
      map.put("Jobs", new String[]{"added", "updated"});
      map.put("JobDataCopyReport", new String[]{"reportTime"});
      map.put("JobScheduleProperties", new String[]{"nextRun"});
      map.put("JobStatistics", new String[]{"updated",
         "lastDemandRunFinish",
         "lastScheduledRunFinish",
         "lastDemandRunAttempt",
         "lastScheduledRunAttempt"});
      map.put("JobSummaryObservation", new String[]{"target"});
      map.put("LicensingJobStatuses", new String[]{"socketViolationDate", "vmViolationDate", "editionViolationDate"});
      map.put("Licenses", new String[]{"added"});
      map.put("LicensingStatus", new String[]{"installDate"});
      map.put("TenantStatsInfo", new String[]{"updated"});
      map.put("Tenants", new String[]{"added", "updated"});
      map.put("Notifications", new String[]{"added", "lastTry"});
      map.put("NotificationAttachments", new String[]{"added"});
      map.put("Savepoints", new String[]{"created", "checked"});
      map.put("SupportBundles", new String[]{"added"});
      map.put("VolatileObjects", new String[]{"added", "FirstFailure"});
      return map;
   }

   /**
    * @param conn database connection
    * @param table  table to convert
    * @param column column to add
    * @throws SQLException
    */
   private void prepareTable(Connection conn, String table, String column) throws SQLException {
      // The column is nullable, so rows that are not converted keep null.
      String sql = MessageFormat.format("alter table {0} add {1} bigint", table, column);
      CallableStatement addColumn = conn.prepareCall(sql);
      addColumn.execute();
      addColumn.close();

   }

   /**
    * Converts given column into a higher precision (epoch-millis) value
    * @param conn
    * @param table
    * @param column
    * @param columnTz
    * @param columnTemp
    * @throws SQLException
    */
   private void convertTable(Connection conn, String table, String column, String columnTz, String columnTemp) throws SQLException {
      // prepare the select query
      CallableStatement select = conn.prepareCall(MessageFormat.format("select id, {0}, {1} from {2} where {0} is not null and {1} is not null", column, columnTz, table));

      // execute returns true only when the first result is a result set.
      boolean hasResult = select.execute();
      ResultSet rs = select.getResultSet();

      if (hasResult && rs != null) {
         while (rs.next()) {
            long id = rs.getLong(1);
            String added = rs.getString(2);
            String addedtz = rs.getString(3);
            try {
               // pre v6.1 values were persisted as
               // value with tz - column
               // timezone - columnTz
               DateTime dateTime = new org.joda.time.DateTime(added, org.joda.time.DateTimeZone.forTimeZone(TimeZone.getTimeZone(addedtz)));
               updateDate(conn, table, columnTemp, id, dateTime);

            } catch (Exception e) {
               // log the message but continue processing, we want to try to recover as much data as possible
               e.printStackTrace();
            }
         }
      }
      select.close();
   }

   /**
    * Updates row with specified id in the column with a DateTime value of epoch-millis
    * ! columnTemp IS NOT regular column. It is a migration helper column which is renamed to the original name later on in this script
    *
    * @param conn
    * @param table
    * @param column     migration helper column
    * @param id
    * @param dateTime
    * @throws SQLException
    */
   private void updateDate(Connection conn, String table, String column, long id, org.joda.time.DateTime dateTime) throws SQLException {
      // Only the millis are stored and the zone is lost, so two values naming the same instant in
      // different zones become equal.
      String sql = MessageFormat.format("update {0} set {1} = {2} where id = {3}", table, column, wrapValue(dateTime.getMillis()), wrapValue(id));
      // execute the update using the same specified connection
      try (PreparedStatement statement = conn.prepareStatement(sql)) {
         statement.executeUpdate();
      }
   }

   /**
    * This function removes old column from table
    * @param conn
    * @param table
    * @param column the column to be removed
    * @throws SQLException
    */
   private void dropColumn(Connection conn, String table, String column) throws SQLException  {
      String sql = MessageFormat.format("alter table {0} drop column {1}", table, column);
      CallableStatement dropColumn = conn.prepareCall(sql);
      dropColumn.execute();
      dropColumn.close();
   }

   /**
    * This function renames temp column added during conversion
    * into original name for backward compatibility
    *
    * @param databaseProductName
    * @param conn
    * @param table
    * @param oldName
    * @param newName
    * @throws SQLException
    */
   private void renameColumn(String databaseProductName, Connection conn, String table, String oldName, String newName) throws SQLException {
      // This default syntax is used for every product other than PostgreSQL. The name check
      // ignores case.
      String sql = MessageFormat.format("alter table {0} alter column {1} rename to {2}", table, oldName, newName);
      // postgres have different syntax for renaming
      if (databaseProductName.equalsIgnoreCase("postgresql")) {
         sql = MessageFormat.format("alter table {0} rename column {1} to {2}", table, oldName, newName);
      }
      CallableStatement renameStatement = conn.prepareCall(sql);
      renameStatement.execute();
      renameStatement.close();
   }
}
