/*
 * Gives positions 0, 1, 2 and so on to labels whose position is null, in the order the select
 * returns them, with one update per label on the database's underlying JDBC connection.
 */
package com.company.product.updater.updates.v6_1;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

/**
 * This iterates over all labels in DB without a position and sets their position field
 * to a sequential index, so that the order of labels can be saved.
 */
public class UpdateLabelsPosition extends AbstractCustomTaskChange {

   @Override
   public void execute(Database database) throws CustomChangeException {

      Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

      try {
         updateLabelsPosition(conn);

      } catch (Exception e) {
         throw new CustomChangeException(e);

      }
   }

   private void updateLabelsPosition(Connection connection) throws SQLException {
      // The query has no ORDER BY, so the database's row order decides which label gets which
      // index, and index starts at 0 whatever positions other labels already hold.
      CallableStatement selectLabels = connection.prepareCall("select ID from Label where position is null");

      boolean hasResult = selectLabels.execute();
      ResultSet rs = selectLabels.getResultSet();
      int index = 0;

      if (hasResult && null != rs) {
         while (rs.next()) {
            // Unpositioned labels with ids 12, 40 and 41, returned in that order, get positions 0,
            // 1 and 2.
            Long labelId = rs.getLong(1);

            CallableStatement updatePosition = connection.prepareCall(MessageFormat.format("update Label set position= {0} where id = {1}",
               wrapValue(index), wrapValue(labelId)));

            updatePosition.execute();

            updatePosition.close();

            log("Updated label's position to : " + index);
            index++;
         }
      }
      selectLabels.close();
   }
}
