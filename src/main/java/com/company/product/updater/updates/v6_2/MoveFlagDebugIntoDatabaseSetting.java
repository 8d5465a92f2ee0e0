/*
 * Deletes the "flag.debug" entry from the user data settings as a database update step. The
 * settings service's static setup runs first, and any failure is rethrown as
 * CustomChangeException.
 */
package com.company.product.updater.updates.v6_2;

import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.updater.updates.v6_0.AbstractCustom6_0TaskChange;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;

public class MoveFlagDebugIntoDatabaseSetting extends AbstractCustom6_0TaskChange
{
	private static final String OLD_CONFIG_IS_DEBUG = "flag.debug";

	@Override
	public void execute(Database database) throws CustomChangeException
	{
		try
		{
			log("moving flag.debug into database. It will be reset to FALSE.");

			UserdataSettingsServiceImpl.setup();

			UserdataSettingsServiceImpl userdataSettingsService = new UserdataSettingsServiceImpl();
			userdataSettingsService.removeSettings(OLD_CONFIG_IS_DEBUG);

			log("done.");
		}
		catch (Exception e)
		{
			throw new CustomChangeException(e);
		}
	}
}
