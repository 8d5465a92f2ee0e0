/*
 * run checks the shared switch state and marks it RUNNING under LOCK, then queues runMigrate as a
 * master-system task and returns. runMigrate stops activities, runs a self backup and exports the
 * embedded database through ExternalDatabaseService. It then imports the dump on the target server
 * and switches to it, with the master tenant marked unavailable during the switch. Progress goes
 * to one listener at 20, 40, 70 and 100. The final state and any failure reason are written back
 * under LOCK.
 */
package com.company.product.services.externaldatabase.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.externaldatabase.core.ExternalDatabaseServiceException;
import com.company.product.services.externaldatabase.core.call.MigrateDatabaseRequest;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.externaldatabase.core.event.DatabaseMigrateFailedEvent;
import com.company.product.services.externaldatabase.core.event.DatabaseMigrateFinishedEvent;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.utils.Utils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import org.springframework.stereotype.Component;

/**
 * Moves the embedded database of the master tenant to an external database server: the data is
 * exported into the dump folder, imported into a new database on the server, and the product is
 * switched to it. On failure the previous settings are put back.
 */
@Component
public class MigrateH2ToPostgreSQLOperation extends AbstractExternalDatabaseOperation {

    public void run(final MigrateDatabaseRequest request) throws ExternalDatabaseServiceException {
        synchronized (LOCK) {
            SwitchDatabaseState state = stateHolder.get();
            // The check and the RUNNING mark happen in one synchronized block, so two concurrent
            // calls cannot both pass.
            if (state == null) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.no.state"));
            }
            if (SwitchDatabaseState.STATE.RUNNING.equals(state.getState())) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.running"));
            }
            // Migration is refused for any tenant but the master and whenever multitenancy mode is
            // on.
            if (!MultitenancyInfoService.isMasterTenant() || MultitenancyInfoService.isMultitenancyModeEnabled()) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.migrate.not.supported"));
            }
            // One listener, ranging 0 to 100, is shared by the state, which status readers see,
            // and by the request, which runMigrate reports into.
            ProgressListener progressListener = ProgressListener.create(0, 100, null);
            state.setType(SwitchDatabaseState.TYPE.MIGRATE)
                    .setState(SwitchDatabaseState.STATE.RUNNING)
                    .setFailureReason(null)
                    .setProgressListener(progressListener);
            request.setProgressListener(progressListener);
        }
        // Queued outside the lock. Because the state is already RUNNING, no second run can start
        // in between.
        taskExecutorService.queue(Lang.get("services.externaldatabase.migrate.task.name"), BasicAccountInfo.createMasterSystem(),
                factory -> runMigrate(request));
    }

    private void runMigrate(MigrateDatabaseRequest request) {
        // failureReason stays null only when every step succeeds; the finally block derives
        // SUCCEEDED or FAILED from it.
        String failureReason = null;
        DatabaseConfiguration oldDc = null;
        try {
            alerter.l7info("services.externaldatabase.migrate.start", request.getHost(), request.getDatabaseName());
            // A refusal to stop activities or a failed self backup aborts before anything is
            // exported or changed.
            if (!stopAllActivities()) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.cannot.stop.all.activities"));
            }
            if (!selfBackupService.checkAndRunSelfBackup()) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.selfbackup.failed.before"));
            }
            request.getProgressListener().report(20);
            clearDumpFolder();
            // The export writes EXPORT_FILE into externaldbdump, a path relative to the working
            // directory, and the import below reads that same folder.
            File dumpFolder = new File("externaldbdump");
            externalDatabaseService.exportDatabase(dumpFolder.getPath(), "0");
            request.getProgressListener().report(40);

            DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(request.getType());
            String url = buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), request.getDatabaseName());
            // Cutting after the last slash of url drops the database name. The integration builds
            // a server-level connection from the rest, so the connection does not need the target
            // database.
            String serverUrl = url.substring(0, url.lastIndexOf('/') + 1);
            try (Connection connection = DriverManager.getConnection(integration.getDefaultDatabaseUrl(serverUrl), request.getUsername(), request.getPassword())) {
                // The version check and the create check run before prepareImportDatabase, so a
                // refusal leaves the server unchanged.
                if (!integration.checkSupportedVersion(connection)) {
                    throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.migrate.version.not.supported"));
                }
                if (!integration.canCreateDatabase(connection, request.getDatabaseName())) {
                    throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.migrate.cannot.create", request.getDatabaseName()));
                }
                // Same order as ExternalDatabaseService.importDatabase: on an import or commit
                // failure the prepared database is cleaned up and the exception is rethrown.
                integration.prepareImportDatabase(connection, request.getDatabaseName());
                try {
                    integration.importDatabaseFromDumpFolder(connection, dumpFolder.getPath());
                    integration.commitImportDatabase(connection, request.getDatabaseName(), request.getUsername());
                } catch (Exception e) {
                    integration.cleanupImportDatabase(connection, request.getDatabaseName());
                    throw e;
                }
            }
            request.getProgressListener().report(70);

            // The old configuration is read just before the settings change so
            // restoreDatabaseSettings can put it back.
            oldDc = databaseManagementService.getConfigurationFor("0", true);
            // The master tenant stays unavailable while the settings are saved and the session
            // factory switches. The finally block makes it available again whether or not the
            // switch worked.
            multitenancyService.setMasterTenantState(false, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
            try {
                integration.saveDatabaseSettings(url, request.getDatabaseName(), request.getUsername(), request.getPassword());
                integration.switchSessionFactory();
            } catch (Exception e) {
                restoreDatabaseSettings(oldDc);
                throw e;
            } finally {
                multitenancyService.setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
            }
            request.getProgressListener().report(100);
            // Reached only when every step succeeded; the tenant name is read after the switch.
            alerter.eventInfo(EventConstants.SOURCE.EXTERNAL_DATABASE, new DatabaseMigrateFinishedEvent(multitenancyInfoService.getTenantInfo().getName()));
        } catch (Exception e) {
            // Every failure, including refusals from the checks above, is logged, described and
            // sent as an event; none reaches the task executor.
            alerter.error(e);
            failureReason = Utils.getDescription(e);
            alerter.eventError(EventConstants.SOURCE.EXTERNAL_DATABASE, new DatabaseMigrateFailedEvent(failureReason));
        } finally {
            // The outcome is written under LOCK, so a reader of the state sees the state and the
            // reason together. A new run can start only once this has replaced RUNNING.
            synchronized (LOCK) {
                stateHolder.get()
                        .setState(failureReason == null ? SwitchDatabaseState.STATE.SUCCEEDED : SwitchDatabaseState.STATE.FAILED)
                        .setFailureReason(failureReason);
            }
        }
    }
}
