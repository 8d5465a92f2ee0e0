/*
 * Writes four rows into SETTINGS, each a name and a value: the product version, the multitenancy
 * flag, the current time in seconds, and a Base64 encrypted test value. The rows are written one
 * after another, and each insert must report a generated key, or the change stops before the next
 * one. The test value is encrypted with a password taken from the user-data setting
 * database.encryption.key. Every failure, including the CustomChangeExceptions thrown inside the
 * try, ends up wrapped in a further CustomChangeException.
 */
package com.company.product.updater.updates.v10_6;

import com.company.product.PlatformConstants;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.version.VersionService;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.company.product.utils.encryption.EncryptionUtils;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;

/**
 * The change stores the product version, the multitenancy mode, the product alive timestamp
 * and an encrypted test value into the database.
 */
public class InsertProductConfiguration extends AbstractCustomTaskChange {

   @Override
   public void execute(Database database) throws CustomChangeException {
      try {
         final Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

         final String version = VersionService.getProductVersion().getVersion();
         // The first insert that reports no generated key stops the change, so later properties
         // are not written.
         boolean created = insertProductConfigurationProperty(conn, "system.product.version", version);

         if (!created) {
            // This exception is caught by the catch below and wrapped again in another
            // CustomChangeException.
            throw new CustomChangeException("cannot insert a product version into database");
         }

         log("InsertProductConfiguration: inserted a product version: " + version);

         // Stored as the text "true" or "false".
         final String mt = Boolean.toString(VersionService.isMultitenantMode());
         created = insertProductConfigurationProperty(conn, "system.mt", mt);

         if (!created) {
            throw new CustomChangeException("cannot insert a multi tenancy mode into database");
         }

         log("InsertProductConfiguration: inserted a multi tenanancy mode: " + mt);

         // Whole seconds since the epoch, found by integer division of milliseconds. For example,
         // 1700000000123 ms is stored as "1700000000".
         final String now = String.valueOf(DateTime.now().getMillis() / 1000);
         created = insertProductConfigurationProperty(conn, "system.product.alive", now);

         if (!created) {
            throw new CustomChangeException("cannot insert a product alive timestamp into database");
         }

         log("InsertProductConfiguration: inserted a product alive timestamp: " + now);

         // setup is called before the service is constructed and read.
         UserdataSettingsServiceImpl.setup();
         UserdataSettingsServiceImpl userdataSettingsService = new UserdataSettingsServiceImpl();

         final String key = userdataSettingsService.getValue("database.encryption.key");
         // The setting holds the password Base64-encoded. It is decoded to bytes and read as UTF-8
         // to give the encryption password.
         final String databaseEncryptionPassword = new String(Base64.decodeBase64(key), StandardCharsets.UTF_8);
         // Encrypts a fixed UTF-8 plaintext with the platform's database salt, a fixed string
         // argument and the decoded password.
         final byte[] encryptedPasswordValue = EncryptionUtils.encrypt("aC7xn3.$".getBytes(StandardCharsets.UTF_8), PlatformConstants.DATABASE_ENCRYPTION_SALT,
            "PBCQohuQJA076Ddo992UnhNDE-GGL-SY", databaseEncryptionPassword);
         // The ciphertext is Base64-encoded so it fits the text VALUE column used by
         // insertProductConfigurationProperty.
         final String encryptedValue = Base64.encodeBase64String(encryptedPasswordValue);
         created = insertProductConfigurationProperty(conn, "system.encryption.test", encryptedValue);

         if (!created) {
            throw new CustomChangeException("cannot insert a encrypted test value into database");
         }

         log("InsertProductConfiguration: inserted an encrypted test value: " + encryptedValue);
      }
      catch (final Exception e) {
         throw new CustomChangeException(e);
      }
   }

   /**
    * Returns true only when the driver reports at least one generated key row for the insert. An
    * insert that succeeds without reporting a key still returns false, and the caller treats that
    * as a failure.
    */
   private boolean insertProductConfigurationProperty(final Connection conn, final String key, final String value) throws SQLException {
      boolean created = false;
      final String insertSql = "insert into SETTINGS (NAME, VALUE) values(?, ?)";
      // try-with-resources closes the statement even when executeUpdate throws. The SQLException
      // then reaches execute's catch.
      try (PreparedStatement statement = conn.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS)) {
         statement.setString(1, key);
         statement.setString(2, value);
         statement.executeUpdate();
         final ResultSet rs = statement.getGeneratedKeys();
         if (rs.next()) {
            created = true;
         }
      }
      return created;
   }
}
