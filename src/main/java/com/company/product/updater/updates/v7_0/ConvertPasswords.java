/*
 * Encrypts the encryptionPassword and keyMaterial columns of RemoteNodesDeploymentInfo with
 * processColumn, as a database update step. Unlike the earlier password conversion it never
 * creates a key. It requires a non-empty "database.encryption.key" setting, decodes it from Base64
 * as the password, and throws FeatureNotSupportedException when the setting is missing. A key must
 * therefore already have been stored before this step runs.
 */
package com.company.product.updater.updates.v7_0;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.updater.updates.v6_2.AbstractEncryptPasswords;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.apache.commons.codec.binary.Base64;

public class ConvertPasswords extends AbstractEncryptPasswords
{
    @Override
    public void execute(Database database) throws CustomChangeException
    {
        try
        {
            log("encrypting passwords in the database.");

            UserdataSettingsServiceImpl.setup();

            UserdataSettingsServiceImpl userdataSettingsService = new UserdataSettingsServiceImpl();
            String key = userdataSettingsService.getValue("database.encryption.key");
            String password;

            if (key == null || key.isEmpty())
            {
                // The exception is caught below and rethrown as CustomChangeException before any
                // column is touched.
                throw new FeatureNotSupportedException("empty db encryption key is not supported");
            }
            else
            {
                password = new String(Base64.decodeBase64(key), StandardCharsets.UTF_8);
            }

            // retrieve connection
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            // update all affected columns
            processColumn(conn, "RemoteNodesDeploymentInfo", "encryptionPassword", 512, true, password);
            // keyMaterial gets an 8192-byte column. Both columns are nullable, so rows without a
            // value stay NULL.
            processColumn(conn, "RemoteNodesDeploymentInfo", "keyMaterial", 8192, true, password);

            log("done.");
        }
        catch (Exception e)
        {
            throw new CustomChangeException(e);
        }
    }
}
