/*
 * Hands the ADDomains password column, together with a password derived from the database
 * encryption key setting, to the inherited processColumn. The key is read through
 * UserdataSettingsServiceImpl after its static setup, and then base64-decoded into a UTF-8 string.
 */
package com.company.product.updater.updates.v9_4;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.updater.updates.v6_2.AbstractEncryptPasswords;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.apache.commons.codec.binary.Base64;

/**
 * Convert passwords to its encrypted value.
 */
public class ConvertPasswords extends AbstractEncryptPasswords {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            log("encrypting passwords in the database.");
            UserdataSettingsServiceImpl.setup();
            UserdataSettingsServiceImpl userdataSettingsService = new UserdataSettingsServiceImpl();
            var key = userdataSettingsService.getValue("database.encryption.key");
            // A missing or empty key stops the change, and the catch below wraps that exception in
            // a CustomChangeException.
            if (null == key || key.isEmpty()) {
                throw new FeatureNotSupportedException("empty db encryption key is not supported");
            }
            // The decoded key bytes, read as UTF-8, form the password string passed to
            // processColumn.
            var password = new String(Base64.decodeBase64(key), StandardCharsets.UTF_8);

            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            
            // Only the ADDomains.password column is processed.
            processColumn(conn, "ADDomains", "password", 512, true,  password);
            
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }
}
