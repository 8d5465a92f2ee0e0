/*
 * Reads every job object that has a NextRunAction set, turns the stored number into an enum by
 * ordinal, and either deletes the job object with its dependent rows or clears its target and
 * custom state. The job ids touched along the way are collected and then used to mark that job's
 * 'edit2' events as dismissed. All SQL runs on the JDBC connection under the Liquibase database,
 * and any exception is wrapped in a CustomChangeException.
 */
package com.company.product.updater.updates.v6_1;

import com.company.product.updater.updates.v6_0.AbstractCustom6_0TaskChange;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.apache.commons.lang3.StringUtils;

public class RemoveJobObjectsWithNextRunAction extends AbstractCustom6_0TaskChange {

   /**
    * The declaration order is the mapping from stored values, so reordering or inserting constants
    * changes what existing rows mean; for example, a stored 2 selects FORGET_KEEP_TARGET.
    */
   protected enum NEXT_RUN_ACTION {
      DELETE_KEEP_TARGET,
      DELETE_REMOVE_TARGET,
      FORGET_KEEP_TARGET,
      FORGET_REMOVE_TARGET;
   }

   @Override
   public void execute(Database database) throws CustomChangeException {
      try {
         Connection conn = ((JdbcConnection)database.getConnection()).getUnderlyingConnection();
         List<Long> affectedJobIds = processJobObjectsWithNextRunAction(conn);
         // This must run after processing because it needs the collected job ids, which may repeat
         // when one job has several affected job objects.
         dismissEdit2Alarms(conn, affectedJobIds);
      } catch (Exception e) {
         throw new CustomChangeException(e);
      }
   }

   //Dismiss edit2 alarms of the jobs whose job objects were removed or reset
   private void dismissEdit2Alarms(Connection conn, List<Long> affectedJobIds) throws SQLException {
      // Returning early on an empty list stops an "in ()" clause with no values from being sent.
      if(affectedJobIds.isEmpty()) return;

      // Ids [5, 7, 5] become "5,7,5"; repeated ids in the IN list only match the same rows again.
      String jobIds = StringUtils.join(affectedJobIds, ",");
      CallableStatement call = conn.prepareCall(MessageFormat.format("update Events set dismissed=true where name='edit2' and jobId in ({0})", jobIds));
      call.execute();
      call.close();
   }

   private List<Long> processJobObjectsWithNextRunAction(Connection conn) throws SQLException, CustomChangeException {
      CallableStatement call = conn.prepareCall("select Id, NextRunAction, SourceVid, JobId, JobObjectRuntimeInfoId from JobObjects where NextRunAction is not null");

      boolean hasResult = call.execute();
      int count = 0;
      List<Long> affectedJobIds = new ArrayList<>();
      if (hasResult && call.getResultSet() != null) {
         ResultSet rs = call.getResultSet();

         NEXT_RUN_ACTION[] nextRunActionValues = NEXT_RUN_ACTION.values();
         while (rs.next()) {
            long jobObjectId = rs.getLong(1);
            // getShort would give 0 for SQL NULL, but the where clause has already removed NULL
            // actions.
            short nextRunActionRaw = rs.getShort(2);
            String sourceVid = rs.getString(3);
            long jobId = rs.getLong(4);
            // getLong gives 0 when JobObjectRuntimeInfoId is NULL, which is why the runtime info
            // delete below is skipped for 0.
            long jobObjectRuntimeInfoId = rs.getLong(5);

            // Values outside 0..3, such as -1 or 4, are logged and skipped and are not added to
            // count.
            if (nextRunActionRaw >= 0 && nextRunActionRaw < nextRunActionValues.length) {
               NEXT_RUN_ACTION nextRunAction = nextRunActionValues[nextRunActionRaw];

               switch (nextRunAction) {
                  case DELETE_KEEP_TARGET:
                  case DELETE_REMOVE_TARGET:

                     // Delete JO mappings
                     CallableStatement deleteStatement = conn.prepareCall(MessageFormat.format("delete from JobObjectComponentMappings where JobObjectId={0}", wrapValue(jobObjectId)));
                     // The mapping, runtime info and other-target rows go before the JobObjects
                     // row itself; both DELETE variants take exactly the same path.
                     deleteStatement.execute();
                     deleteStatement.close();

                     // delete JO runtime info
                     if (jobObjectRuntimeInfoId != 0) {
                        deleteStatement = conn.prepareCall(MessageFormat.format("delete from JobObjectRuntimeInfo where id={0}", wrapValue(jobObjectRuntimeInfoId)));
                        deleteStatement.execute();
                        deleteStatement.close();
                     }

                     // Delete other targets
                     deleteStatement = conn.prepareCall(MessageFormat.format("delete from JobObjectOtherTargets where JobObjectId={0}", wrapValue(jobObjectId)));
                     deleteStatement.execute();
                     deleteStatement.close();

                     // Delete Job object
                     deleteStatement = conn.prepareCall(MessageFormat.format("delete from JobObjects where id={0}", wrapValue(jobObjectId)));
                     deleteStatement.execute();
                     deleteStatement.close();

                     // Delete execution steps
                     deleteStatement = conn.prepareCall(MessageFormat.format("delete from JobExecutionSteps where Job={0} and SourceVid={1}", wrapValue(jobId), wrapValue(sourceVid)));
                     // Execution steps are matched by job and SourceVid, not by job object id, so
                     // every step of that job with the same source is removed.
                     deleteStatement.execute();
                     deleteStatement.close();

                     affectedJobIds.add(jobId);

                     log(MessageFormat.format("Deleted JobObject ID {0} and its child structures.", jobObjectId));
                     break;

                  case FORGET_KEEP_TARGET:
                  case FORGET_REMOVE_TARGET:

                     // Both FORGET variants keep the row and its dependent rows and only null
                     // TargetVid and CustomState.
                     CallableStatement resetStatement = conn.prepareCall(MessageFormat.format("update JobObjects set TargetVid=null, CustomState=null where id={0}", wrapValue(jobObjectId)));
                     resetStatement.execute();
                     resetStatement.close();

                     affectedJobIds.add(jobId);
                     log(MessageFormat.format("Reset targetVid for JobObject ID {0}", jobObjectId));
                     break;
                  default:
                     break;
               }
               // count includes both deleted and reset job objects, so it stays 0 when every row
               // had an unknown action.
               count++;
            } else {
               log("Unknown nextRunAction, ignoring JO: " + nextRunActionRaw);
            }
         }
      }
      if (count == 0) {
         log("no NextRunAction JOs, nothing to update.");
      }
      call.close();
      return affectedJobIds;
   }
}
