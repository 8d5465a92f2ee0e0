/*
 * Gives the View only role (ID 2, tenant type 2) view access to configuration by editing its
 * permission string. The configuration, general and tenant management entries change from
 * NO_ACCESS to CUSTOM, CUSTOM and VIEW_ONLY. The row is written back only when all three new
 * values are present afterwards.
 */
package com.company.product.updater.updates.v10_1;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateRoleViewOnly extends AbstractCustomTaskChange {

  @Override
  public void execute(Database database) throws CustomChangeException {
    try {
      String permission = null;
      Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
      CallableStatement call = conn.prepareCall("Select r.ID, r.NAME, r.PERMISSIONS from ROLES r where r.ID = 2 AND r.NAME = 'View only' AND r.TENANTTYPE = 2");

      ResultSet rs = call.executeQuery();
      boolean found = false;
      // A role with no PERMISSION_CONF__NO_ACCESS is skipped, so a second run finds nothing to
      // change and writes nothing. Once found is true it stays true, while permission keeps the
      // last row read.
      while (rs.next()) {
        permission = rs.getString(3);
        if (permission.indexOf("PERMISSION_CONF__NO_ACCESS") != -1) {
          // The double underscore keeps this pattern from matching the longer GENERAL and
          // TENANT_MANAGEMENT names, and each replaceFirst changes only the first occurrence.
          permission = permission.replaceFirst("PERMISSION_CONF__NO_ACCESS", "PERMISSION_CONF__CUSTOM");
          permission = permission.replaceFirst("PERMISSION_CONF_GENERAL__NO_ACCESS", "PERMISSION_CONF_GENERAL__CUSTOM");
          permission = permission.replaceFirst("PERMISSION_CONF_GENERAL_TENANT_MANAGEMENT__NO_ACCESS", "PERMISSION_CONF_GENERAL_TENANT_MANAGEMENT__VIEW_ONLY");
          if ((permission.indexOf("PERMISSION_CONF__CUSTOM") != -1)) {
            if ((permission.indexOf("PERMISSION_CONF_GENERAL__CUSTOM") != -1)) {
              if ((permission.indexOf("PERMISSION_CONF_GENERAL_TENANT_MANAGEMENT__VIEW_ONLY") != -1)) {
                found = true;
              }
            }
          }
        }
      }
      call.close();
      if (found && permission != null) {
        // Binds the edited string and the fixed ID 2, the same ID the select filtered on.
        CallableStatement updateCall = conn.prepareCall("update ROLES set PERMISSIONS = ? where id = ?");
        updateCall.setString(1, permission);
        updateCall.setInt(2, 2);
        updateCall.executeUpdate();
        updateCall.close();
      }
    } catch (Exception e) {
      throw new CustomChangeException(e);
    }
  }
}
