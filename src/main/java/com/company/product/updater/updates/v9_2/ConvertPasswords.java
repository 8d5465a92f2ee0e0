/*
 * Encrypts the plaintext system.email.pass setting. The database encryption key comes from the
 * userdata settings and is base64-decoded into a UTF-8 password. The stored value is encrypted
 * with that password, the platform salt and a fixed PBE algorithm, then decrypted again and
 * compared with the original. Only when the round trip matches is the base64 ciphertext written
 * back. A missing key fails the change, and a missing value is skipped.
 */
package com.company.product.updater.updates.v9_2;

import com.company.product.PlatformConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.updater.updates.v6_2.AbstractEncryptPasswords;
import com.company.product.utils.encryption.EncryptionException;
import com.company.product.utils.encryption.EncryptionUtils;

import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.apache.commons.codec.binary.Base64;

public class ConvertPasswords extends AbstractEncryptPasswords {
    public void execute(Database database) throws CustomChangeException {
        try {
            log("encrypting passwords in the database.");
            UserdataSettingsServiceImpl.setup();
            UserdataSettingsServiceImpl userdataSettingsService = new UserdataSettingsServiceImpl();
            String key = userdataSettingsService.getValue("database.encryption.key");
            // A null or empty key throws, and the catch below turns this into a failed change, so
            // no password is written without a key.
            if (key == null || key.isEmpty()) {
                throw new FeatureNotSupportedException("empty db encryption key is not supported");
            }
            // The setting holds the key in base64; the decoded bytes, read as UTF-8 text, become
            // the encryption password.
            String databaseEncryptionPassword = new String(Base64.decodeBase64(key), StandardCharsets.UTF_8);

            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            encryptEmailSmtpPassword(databaseEncryptionPassword, conn);

            log("done.");
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void encryptEmailSmtpPassword(String databaseEncryptionPassword, Connection conn)
            throws SQLException, EncryptionException {
        CallableStatement query =
                conn.prepareCall("select value from settings where name='system.email.pass'");

        boolean hasResult = query.execute();
        String smtpPasswordValue = null;
        // Only the first row's value is used; no row, or a null value, leaves smtpPasswordValue
        // null.
        if (hasResult && query.getResultSet() != null) {
            ResultSet rs = query.getResultSet();

            if (rs.next()) {
                smtpPasswordValue = rs.getString(1);
            }
        }
        // With nothing stored, there is nothing to encrypt and the setting is left untouched.
        if (smtpPasswordValue == null) {
            log("system.email.pass=null, skip.");
            return;
        }
        // Encryption and the check below must use the same salt, algorithm name and password, or
        // the round trip cannot match.
        byte[] encryptedSmtpPasswordValue = EncryptionUtils.encrypt(smtpPasswordValue.getBytes(StandardCharsets.UTF_8),
                PlatformConstants.DATABASE_ENCRYPTION_SALT, "PBEWithSHA256And256BitAES-CBC-BC",
                databaseEncryptionPassword);

        // Decrypting right away checks the ciphertext before the plaintext is overwritten; on a
        // mismatch the old value stays in place.
        byte[] decrypted = EncryptionUtils.decrypt(encryptedSmtpPasswordValue,
                PlatformConstants.DATABASE_ENCRYPTION_SALT, "PBEWithSHA256And256BitAES-CBC-BC",
                databaseEncryptionPassword);
        String decryptedStr = new String(decrypted, StandardCharsets.UTF_8);
        if (!decryptedStr.equals(smtpPasswordValue)) {
            log("decryption check failed for system.email.pass, skipping update.");
            return;
        }

        String updateQuery = "update settings set value = ? where name = 'system.email.pass'";
        PreparedStatement stmt = conn.prepareStatement(updateQuery);
        // The ciphertext bytes are stored as base64 text in the same value column.
        stmt.setString(1, Base64.encodeBase64String(encryptedSmtpPasswordValue));
        stmt.execute();
        stmt.close();

    }

}
