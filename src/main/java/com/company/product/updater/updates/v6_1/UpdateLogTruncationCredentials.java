/*
 * For each job whose options have LogTruncationMode above zero, a Credentials row is inserted from
 * the log truncation username and password. All of that job's job objects then point at the new
 * row through a vid of the form "CREDENTIAL-<id>". The insert must come before the update, because
 * the vid is built from the key the insert generates. Any exception is wrapped in a
 * CustomChangeException.
 */
package com.company.product.updater.updates.v6_1;

import com.company.product.updater.updates.v6_0.AbstractCustom6_0TaskChange;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateLogTruncationCredentials extends AbstractCustom6_0TaskChange {



   @Override
   public void execute(Database database) throws CustomChangeException {
      try {
         Connection conn = ((JdbcConnection)database.getConnection()).getUnderlyingConnection();
         convertCredentials(conn);
      } catch (Exception e) {
         throw new CustomChangeException(e);
      }
   }

   private void convertCredentials(Connection conn) throws SQLException, CustomChangeException {
      // Jobs with a mode of 0 or below are left alone and get no credential.
      CallableStatement select = conn.prepareCall("select Jobs.id, JO.LogTruncationUsername, JO.LogTruncationPassword from Jobs join JobOptions JO on Jobs.JobOptionsId = JO.Id\n" +
         "where JO.LogTruncationMode > 0");
      boolean hasResult = select.execute();
      ResultSet rs = select.getResultSet();

      int count = 0;
      if (hasResult && rs != null) {
         while (rs.next()) {
            long jobId = rs.getLong(1);
            log("processing Job with ID: " + jobId);

            String username = rs.getString(2);
            String password = rs.getString(3);

            // A new credential is created for each matching job, even when two jobs share the same
            // username and password.
            Long credentialId = createCredential(conn, username, password);
            // A generated id of 15 gives "CREDENTIAL-15".
            String credentialVid = "CREDENTIAL-" + credentialId;

            String sql = MessageFormat.format("update JobObjects set logTruncationCredentialVid={0} where JobId={1}",
               wrapValue(credentialVid),
               wrapValue(jobId));

            // The update reaches every job object with this JobId, so they all share one
            // credential.
            executeStatement(conn, sql);

            log("Credential created with ID: " + credentialId);
            count++;
         }
      }
      if (count == 0) {
         log("No credentials to create.");
      }
      select.close();
   }

   private Long createCredential(Connection conn, String username, String password) throws SQLException, CustomChangeException {
      // The username is stored both as the credential name and as the username, and type is always
      // 0.
      PreparedStatement insert = conn.prepareStatement(MessageFormat.format("insert into Credentials (name, username, password, type) values ("
         + "{0}, {1}, {2}, 0)", wrapValue(username), wrapValue(username), wrapValue(password)), Statement.RETURN_GENERATED_KEYS);

      insert.execute();

      ResultSet rs = insert.getGeneratedKeys();

      Long id = null;

      // Only the first generated key is read; when no key comes back, id stays null.
      if (rs.next()) {
         id = rs.getLong(1);
      }

      // Both a missing key and a key of 0 are passed to exception, and insert.close below is
      // reached only if that call returns.
      if (id == null || 0 == id) {
         exception("Cannot find ID of created Credential");
      }

      insert.close();

      return id;
   }
}
