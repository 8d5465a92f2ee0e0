/*
 * Initializes the userdata settings service and deletes the old repo.autocreate and
 * repo.autocreate.path settings from it, wrapping any failure so the change fails.
 */
package com.company.product.updater.updates.v7_4;

import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;

public class MoveOnboardRepositoryParametersIntoDatabaseSetting extends AbstractCustomTaskChange {

    private static final String OLD_CONFIG_AUTO_CREATE = "repo.autocreate";
    private static final String OLD_CONFIG_AUTO_PATH = "repo.autocreate.path";

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            log("moving repo.autocreate and repo.autocreate.path into database.");
            // The static setup runs before the service instance is created and used, so both
            // removals go through an initialized settings service.
            UserdataSettingsServiceImpl.setup();
            UserdataSettingsServiceImpl userdataSettingsService = new UserdataSettingsServiceImpl();
            userdataSettingsService.removeSettings(OLD_CONFIG_AUTO_CREATE);
            userdataSettingsService.removeSettings(OLD_CONFIG_AUTO_PATH);
            log("done.");
        } catch (Exception e) {
            // Any exception, including one from setup or either removal, becomes a
            // CustomChangeException so Liquibase treats the change as failed.
            throw new CustomChangeException(e);
        }
    }
}
