/*
 * Reads the system.job.skip.swap setting and writes it as 0 or 1 into skipSwapFilesPartitions for
 * the job options of each job with TYPE 0 or 1 and HVTYPE 0, 1, 2 or 5. A missing setting counts
 * as true.
 */
package com.company.product.updater.updates.v9_4;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

/**
 * Sets the skip swap option of builtin jobs from the "system.job.skip.swap" setting.
 */
public class MigrateSkipSwapSetting extends AbstractCustomTaskChange {
  /**
   * {0} receives the 0/1 flag, and the subquery reaches the JOBOPTIONS rows through
   * JOBS.JOBOPTIONSID.
   */
  public static final String UPDATE_SKIP_SWAP_SQL = "UPDATE JOBOPTIONS SET skipSwapFilesPartitions = {0} WHERE JOBOPTIONS.ID IN " +
      "( SELECT J1.ID FROM JOBS AS J0 JOIN JOBOPTIONS J1 ON J0.JOBOPTIONSID = J1.ID " +
      "WHERE J0.TYPE IN (0, 1) AND J0.HVTYPE IN (0, 1, 2, 5))";

  @Override
  public void execute(Database database) throws CustomChangeException {
    try {
      Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
      var sql = "SELECT VALUE FROM SETTINGS WHERE NAME ='system.job.skip.swap'";
      CallableStatement callableStatement = conn.prepareCall(sql);
      var hasResult = callableStatement.execute();
      Boolean skipSwap = null; //with value true/false or do not exists
      if (hasResult && callableStatement.getResultSet() != null) {
          ResultSet rs = callableStatement.getResultSet();
          if (rs.next()) { //only one features settings "system.job.skip.swap"
              skipSwap = rs.getBoolean(1);
          }
      }
      int enabledSkipSwap = 0; //0-do not skip 1-skip swap
      // Only a stored false gives 0; a missing row (null) and true both give 1.
      if (null == skipSwap || Boolean.TRUE.equals(skipSwap)) {
          enabledSkipSwap = 1;
      }
      // try-with-resources closes the update statement even when executeUpdate throws.
      try(Statement stmt = conn.createStatement()) {
          // The int is 0 or 1, so MessageFormat renders it as a bare digit with no grouping
          // separators.
          stmt.executeUpdate(MessageFormat.format(UPDATE_SKIP_SWAP_SQL, enabledSkipSwap));
      }
    } catch (Exception e) {
      // The cause is chained here, so the underlying SQL error is kept with the message.
      throw new CustomChangeException("Error while migrating skip swap settings",e); 
    }
  }
}
