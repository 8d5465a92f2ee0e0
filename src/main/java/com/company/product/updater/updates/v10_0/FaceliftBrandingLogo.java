/*
 * Resets the branding logo to the default, on the master tenant only. It copies the logo shipped
 * with the web app into userdata/branding and deletes the previously configured logo file unless
 * that file is the new copy. It then points the branding.logo.path setting at the default path.
 * Any failure is wrapped in a CustomChangeException, so Liquibase fails the changeset.
 */
package com.company.product.updater.updates.v10_0;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.apache.commons.io.FileUtils;

public class FaceliftBrandingLogo extends AbstractCustomTaskChange {

  private static final String PATH_USERDATA     = "userdata";
  private static final String PATH_WEBAPP       = "tomcat/webapp/default";
  private static final String PATH_BRANDING     = "branding";


  private static final String BRANDING_LOGO_PATH      = "branding.logo.path";
  private static final String PATH_DEFAULT_LOGO       = PATH_USERDATA + "/" + PATH_BRANDING + "/logo.png";

  @Override
  public void execute(Database database) throws CustomChangeException {
    try {
      // Every other tenant returns without touching files or settings.
      if (!getContext().isMasterTenant()) {
        return;
      }

      log("Facelift update: start revert to default branding logo.");

      String sourceLogoPath = PATH_WEBAPP + "/img/" + PATH_BRANDING + "/logo.png";
      File targetFolder = FileUtils.getFile(PATH_USERDATA, PATH_BRANDING);
      File source = new File(sourceLogoPath);
      File target = new File(targetFolder, source.getName());
      // The target is userdata/branding/logo.png relative to the working directory, because
      // source.getName() is logo.png.
      FileUtils.copyFile(source, target);

      Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
      CallableStatement callableStatement = conn.prepareCall("SELECT value FROM Settings WHERE Name ='" + BRANDING_LOGO_PATH + "'");
      boolean hasResult = callableStatement.execute();
      ResultSet rs = callableStatement.getResultSet();
      // Stays empty when the query returns no row for the setting.
      String oldLogoPath = "";
      if (hasResult && rs != null && rs.next()) {
        oldLogoPath = rs.getString(1);
      }

      File oldLogoFile = new File(oldLogoPath);
      // Comparing canonical files keeps the fresh copy from being deleted when the old setting
      // already pointed at it, even under a different relative spelling.
      if (oldLogoFile.exists() && !oldLogoFile.getCanonicalFile().equals(target.getCanonicalFile())) {
        FileUtils.deleteQuietly(oldLogoFile);
      }

      // When the setting row is absent this UPDATE changes nothing; it never inserts a row.
      String updateSql = "UPDATE Settings SET value ='" + PATH_DEFAULT_LOGO + "' WHERE Name = '" + BRANDING_LOGO_PATH + "'";

      callableStatement = conn.prepareCall(updateSql);
      callableStatement.executeUpdate();
      callableStatement.close();

      log("Facelift update: the branding logo has revert to default.");

    } catch (Exception e) {
      throw new CustomChangeException(e);
    }
  }
}
