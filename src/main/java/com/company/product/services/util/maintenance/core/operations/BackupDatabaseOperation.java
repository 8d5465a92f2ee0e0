/*
 * Runs one scheduled database backup. It reads the maximum backup count and the target directory
 * from settings, then asks the database management service for a backup with no overwrite. A
 * missing or empty path falls back to userdata. A failed path lookup or a failed backup call is
 * only reported through the alerter, so it does not fail the run; any other failure is wrapped in
 * MaintenanceServiceException.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class BackupDatabaseOperation {

    @Autowired private DatabaseManagementService databaseManagementService;
    @Autowired
    @Qualifier("SettingsService") private SettingsService settingsService;
    @Autowired
    @Qualifier("AlerterMain") protected Alerter alerter;

    public void run() throws MaintenanceServiceException {

        try {

            // 5 is the fallback value handed to the settings service for this key.
            Integer maxBackupCount = settingsService.getIntegerValue("system.database.scheduled.backup.max.count", 5);
            // Zero or less returns before the start message is logged, so no backup request is
            // made at all.
            if (maxBackupCount <= 0) {
                // TODO: erase all existing backups and remove directory.
                return;
            }

            String backupPath = null;
            // A lookup failure is logged and then treated like an unset path, so the backup still
            // runs in userdata.
            try {
                backupPath = settingsService.getValue("system.database.scheduled.backup.path");
            } catch (SettingServiceException e) {
                alerter.error(e);
            }

            if (backupPath == null || backupPath.isEmpty()) {
                backupPath = "userdata";
            }

            alerter.l7info("services.maintenance.database.start");

            // The timestamp is taken at call time; every other request value is either fixed here
            // or comes from the two settings above.
            RunPeriodicDatabaseBackupRequest request = new RunPeriodicDatabaseBackupRequest()
                    .setTimestamp(DatetimeUtils.getCurrentDatetime())
                    .setNoOverwrite(true)
                    .setMaxBackupCount(maxBackupCount)
                    .setTargetDir(backupPath)
                    .setMasterTenantUuid("0");

            try {
                databaseManagementService.runDatabaseBackupOnSchedule(request);
            } catch (DatabaseManagementServiceException e) {
                alerter.error(e);
            }
        } catch(Throwable t) {
            throw new MaintenanceServiceException(t);
        }
    }

}
