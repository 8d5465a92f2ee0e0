/*
 * Encrypts the stored secrets of the discovery, credential, backup repository, remote node and
 * user tables as a database update step. It first gets the database encryption password from the
 * user data settings. If "database.encryption.key" is missing or empty, it generates a random
 * password, stores it Base64-encoded and calls CommonUtils.setupDatabaseEncryptionPassword;
 * otherwise it decodes the stored value. The same password then goes to processColumn for each
 * listed column on the connection Liquibase supplies, and any exception is rethrown as
 * CustomChangeException.
 */
package com.company.product.updater.updates.v6_2;

import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.utils.CommonUtils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.RandomStringUtils;

public class ConvertPasswords extends AbstractEncryptPasswords
{
	@Override
	public void execute(Database database) throws CustomChangeException
	{
		try
		{
			log("encrypting all passwords in the database.");

            // The static setup runs before the service instance is created and queried.
            UserdataSettingsServiceImpl.setup();

			UserdataSettingsServiceImpl userdataSettingsService = new UserdataSettingsServiceImpl();
            String key = userdataSettingsService.getValue("database.encryption.key");
            String password;
            if (key == null || key.isEmpty())
            {
                // generate password
                password = RandomStringUtils.random(32, 0, 0, true, true, (char[])null, new SecureRandom());

                // insert into settings
                String passwordBase64 = Base64.encodeBase64String(password.getBytes(StandardCharsets.UTF_8));
                userdataSettingsService.addSetting("database.encryption.key", passwordBase64);

                CommonUtils.setupDatabaseEncryptionPassword();
            }
            else
            {
                password = new String(Base64.decodeBase64(key), StandardCharsets.UTF_8);
            }

			// retrieve connection
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

			// update all affected columns
			processColumn(conn, "vmware_DiscoveryItems", "password", 512, false, password);
			processColumn(conn, "vmware_DiscoveryItems", "passwordPrevious", 512, false, password);

			processColumn(conn, "aws_DiscoveryItems", "accessKey", 512, false, password);
			processColumn(conn, "aws_DiscoveryItems", "accessKeyPrevious", 512, false, password);
			processColumn(conn, "aws_DiscoveryItems", "secretAccessKey", 512, false, password);
			processColumn(conn, "aws_DiscoveryItems", "secretAccessKeyPrevious", 512, false, password);

			processColumn(conn, "hyperv_DiscoveryItems", "password", 512, false, password);
			processColumn(conn, "hyperv_DiscoveryItems", "passwordPrevious", 512, false, password);

			// Credentials, BackupRepositories and Users columns are created nullable, so their
			// NULL rows stay NULL. privateKey gets 8192 bytes instead of 512.
			processColumn(conn, "Credentials", "password", 512, true, password);
			processColumn(conn, "Credentials", "keyPassword", 512, true, password);
			processColumn(conn, "Credentials", "privateKey", 8192, true, password);

			processColumn(conn, "BackupRepositories", "password", 512, true, password);
			processColumn(conn, "BackupRepositories", "passwordDesired", 512, true, password);
			processColumn(conn, "BackupRepositories", "encryptionPassword", 512, true, password);

			processColumn(conn, "RemoteNodes", "password", 512, false, password);
			processColumn(conn, "RemoteNodes", "passwordPrevious", 512, false, password);

			processColumn(conn, "Users", "password", 512, true, password);

			log("done.");
		}
		catch (Exception e)
		{
			// Any failure, including a SQLException from a column that was only partly processed,
			// reaches Liquibase as a CustomChangeException.
			throw new CustomChangeException(e);
		}
	}
}
