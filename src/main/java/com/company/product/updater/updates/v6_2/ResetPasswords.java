/*
 * Resets stored passwords during a database update by delegating to
 * ForgetAllPasswordsOperation.resetPasswordsForLatest on Liquibase's underlying JDBC connection.
 * The encryption password is obtained from the "database.encryption.key" setting as in the
 * password conversion step: generated and stored Base64-encoded when missing or empty, decoded
 * from Base64 otherwise. The H2 undo log is switched off before the reset and on again after it
 * returns. The operation's log output is forwarded to this task's log.
 */
package com.company.product.updater.updates.v6_2;

import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.logging.SimpleLogger;
import com.company.product.services.util.maintenance.core.operations.ForgetAllPasswordsOperation;
import com.company.product.updater.updates.v6_0.AbstractCustom6_0TaskChange;
import com.company.product.utils.CommonUtils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.RandomStringUtils;

public class ResetPasswords extends AbstractCustom6_0TaskChange
{
    @Override
    public void execute(Database database) throws CustomChangeException
    {
        try
        {
            log("resetting all passwords in the database.");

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
                // Storing the key here means a later run takes the else branch and decodes this
                // same password.
                userdataSettingsService.addSetting("database.encryption.key", passwordBase64);

                CommonUtils.setupDatabaseEncryptionPassword();
            }
            else
            {
                password = new String(Base64.decodeBase64(key), StandardCharsets.UTF_8);
            }

            // retrieve connection
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

			// disable undo log while resetting the passwords
			setH2UndoLogEnabled(conn, false);

            // update all affected columns
			ResetPasswords me = this;

			ForgetAllPasswordsOperation.resetPasswordsForLatest(conn, password, true, new SimpleLogger()
			{
				@Override
				public void log(String text)
				{
					me.log(text);
				}
			});

			// re-enable undo log
			setH2UndoLogEnabled(conn, true);

            log("done.");
        }
        catch (Exception e)
        {
            throw new CustomChangeException(e);
        }
    }
}
