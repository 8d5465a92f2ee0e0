/*
 * Encrypts the Details column of ActivityRecovery with the database encryption key held in the
 * user-data settings. If no key is stored yet, a random one is created first. The setting holds
 * the key Base64-encoded, and the decoded text is the password given to the inherited
 * processColumn.
 */
package com.company.product.updater.updates.v10_3;

import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.updater.updates.v6_2.AbstractEncryptPasswords;
import com.company.product.utils.CommonUtils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.RandomStringUtils;

public class ConvertActivityDetails extends AbstractEncryptPasswords {

	@Override
	public void execute(Database database) throws CustomChangeException {
		try {
			log("encrypting activity details in the database.");
			// Static setup runs before the settings service is created and its first value is
			// read.
			UserdataSettingsServiceImpl.setup();
			
			UserdataSettingsServiceImpl userdataSettingsService = new UserdataSettingsServiceImpl();
			
			String password;
			// A null or empty value counts as no key and sends execution into the generating
			// branch.
			String key = userdataSettingsService.getValue("database.encryption.key");
			
			//checks if there is already a key in the DB
			if(key != null && !key.isEmpty()) {
				// The stored setting is decoded from Base64 back into the UTF-8 password text.
				password = new String(Base64.decodeBase64(key), StandardCharsets.UTF_8);
			}
			else {
				SecureRandom random = new SecureRandom();
				// Makes 32 random letters and digits using SecureRandom; start and end of 0 let
				// RandomStringUtils choose its default character range.
				password = RandomStringUtils.random(32, 0, 0, true, true, null, random);
				String passwordBase64 = Base64.encodeBase64String(password.getBytes(StandardCharsets.UTF_8));
				userdataSettingsService.addSetting("database.encryption.key", passwordBase64);
				
				//we also must set the password in the CommonUtils
				CommonUtils.setupDatabaseEncryptionPassword();
			}
			
			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
			
			// The same password is used here whether it was read from the settings or just
			// generated.
			processColumn(conn, "ActivityRecovery", "Details", 20000, true, password);
			log("done.");
		} catch (Exception e) {
			throw new CustomChangeException(e);
		}
	}
}
