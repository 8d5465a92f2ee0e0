package com.company.product.updater.updates.v10_6;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

/**
 * This change adds the external database permission to every role: full access for administrator roles
 * and the role with ID 6, no access for the others.
 */
public class UpdateExternalDatabaseRole extends AbstractCustomTaskChange {

   @Override
   public void execute(final Database database) throws CustomChangeException {
      try {
         final Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

         // Every role gets exactly one permission appended after a ';' separator: full access if
         // ISADMINISTRATOR is TRUE or ID is 6, no access otherwise. Running this again appends the
         // permission again.
         final String sSql = "update ROLES set PERMISSIONS = case " +
            "when ISADMINISTRATOR is TRUE or ID = 6 then concat(PERMISSIONS, ';', 'PERMISSION_CONF_GENERAL_EXTERNAL_DATABASE__FULL_ACCESS') " +
            "else concat(PERMISSIONS, ';', 'PERMISSION_CONF_GENERAL_EXTERNAL_DATABASE__NO_ACCESS') " +
            "end";

         executeStatement(conn, sSql);
      }
      catch (final Exception e) {
         throw new CustomChangeException(e);
      }
   }
}
