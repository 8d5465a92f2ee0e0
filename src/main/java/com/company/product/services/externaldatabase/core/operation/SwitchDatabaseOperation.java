/*
 * Moves the master tenant's database to an external database in the background and records the
 * outcome in the shared switch state. run checks the preconditions and marks the state RUNNING
 * under LOCK, then queues a task that waits PRE_ACTION_SWITCH_DATABASE_DELAY seconds and calls
 * runSwitchDatabase. The switch stops activities and takes a self-backup, then disables tenants.
 * It saves the new settings, runs schema scripts on the master and on each tenant database,
 * switches the session factory, and re-enables tenants, the license and a second backup. Any
 * failure writes back the old settings and re-enables the tenants enabled at start, and the
 * finally block sets SUCCEEDED or FAILED.
 */
package com.company.product.services.externaldatabase.core.operation;

import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.externaldatabase.core.ExternalDatabaseServiceException;
import com.company.product.services.externaldatabase.core.call.SwitchDatabaseRequest;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.externaldatabase.core.event.DatabaseSwitchFailedEvent;
import com.company.product.services.externaldatabase.core.event.DatabaseSwitchFinishedEvent;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.services.util.version.VersionService;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.call.RunScriptsRequest;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@Component
public class SwitchDatabaseOperation extends AbstractExternalDatabaseOperation {

    /**
     * The checks and the move to RUNNING share one synchronized block, so two concurrent calls
     * cannot both pass the RUNNING check. The method returns once the task is queued, and callers
     * read the result through getSwitchDatabaseState.
     */
    public void run(final SwitchDatabaseRequest request) throws ExternalDatabaseServiceException {
        synchronized (LOCK) {
            SwitchDatabaseState state = stateHolder.get();
            if (state == null) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.no.state"));
            }
            if (SwitchDatabaseState.STATE.RUNNING.equals(state.getState())) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.running"));
            }
            if (!MultitenancyInfoService.isMasterTenant()) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.not.mt"));
            }
            // Progress runs from 0 to 100; this listener is shared by the state and the request.
            ProgressListener progressListener = ProgressListener.create(0, 100, null);
            state.setType(SwitchDatabaseState.TYPE.SWITCH)
                    .setState(SwitchDatabaseState.STATE.RUNNING)
                    .setFailureReason(null)
                    .setProgressListener(progressListener);
        }
        // The task runs under the master system account.
        taskExecutorService.queue(Lang.get("services.externaldatabase.switch.task.name"), BasicAccountInfo.createMasterSystem(),
                (factory) -> {
                    synchronized (LOCK) {
                        final SwitchDatabaseState state = stateHolder.get();
                        // The listener is read and attached to the request under the lock, because
                        // other threads may read the stored state.
                        state.getProgressListener().report(5);
                        request.setProgressListener(state.getProgressListener());
                    }
                    try {
                        // An interrupted sleep is ignored, so the switch still runs.
                        Thread.sleep(PRE_ACTION_SWITCH_DATABASE_DELAY * 1000);
                    } catch (InterruptedException e) {
                    }
                    runSwitchDatabase(request);
                });
    }

    private void runSwitchDatabase(final SwitchDatabaseRequest request) {
        // Remains null only when the whole switch succeeds; the finally block maps null to
        // SUCCEEDED and anything else to FAILED.
        String failureReason = null;
        try {
            DatabaseConfiguration oldDc = null;
            DateTime startTime = DatetimeUtils.getCurrentDatetime();
            alerter.l7info("services.externaldatabase.switch.start", MultitenancyInfoService.getTenantIdentifier());
            request.getProgressListener().report(30);
            // Captured before any change, so the rollback re-enables exactly the tenants that were
            // enabled when the switch began.
            Set<String> enabledTenantIds = multitenancyInfoService.getEnabledLocalAndRemoteTenants().keySet();
            try {
                boolean isStoppedAll = stopAllActivities();
                if (!isStoppedAll) {
                    throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.cannot.stop.all.activities"));
                }
                // A failure here aborts before oldDc is read, so the rollback's
                // restoreDatabaseSettings call does nothing.
                boolean isSelfBackupSucceeded = selfBackupService.checkAndRunSelfBackup();
                if (!isSelfBackupSucceeded) {
                    throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.selfbackup.failed.before"));
                }
                String url = buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), request.getDatabaseName());
                ProductLicense sourceLicense = licenseService.getActiveProductLicense();
                // Read before the new settings are saved, so the catch block can write the
                // previous configuration back.
                oldDc = databaseManagementService.getConfigurationFor("0", true);
                boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
                // With multitenancy on, all tenants are disabled without failing on error, and
                // then the master tenant is disabled.
                if (multitenancyModeEnabled) {
                    SetEnabledStateRequest setEnabledRequest = new SetEnabledStateRequest().setEnable(false)
                            .setFailOnError(false)
                            .setReason(MultitenancyConstants.STATE_CHANGE_REASON.MANUAL);
                    multitenancyService.setEnabledState(setEnabledRequest);
                }
                multitenancyService.setMasterTenantState(false, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
                DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(request.getType());
                // Only the saved settings change here; the running session factory is switched
                // later, after the schema scripts have run.
                integration.saveDatabaseSettings(url, "", request.getUsername(), request.getPassword());
                if (!multitenancyModeEnabled) {
                    request.getProgressListener().report(40);
                } else {
                    request.getProgressListener().report(35);
                }
                // Re-read so it reflects the settings just saved.
                DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);
                // This request is reused for every tenant below, with only its configuration
                // replaced.
                RunScriptsRequest runRequest = new RunScriptsRequest().setDc(dc)
                        .setTrackUpdateChangesets(true)
                        .setConfigPath("config/updater.hibernate.cfg.xml")
                        .setEmptyCheckQuery("select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'")
                        .setCurrentBuild(VersionService.getProductVersion().getBuild())
                        .setInitialDbSchemaPath("database-migration/db-initial-3.0.0.xml")
                        .setChangelogDbSchemaPath("database-migration/db-changelog-master.xml");
                databaseManagementService.runLiquibaseScripts(runRequest);
                if (multitenancyModeEnabled) {
                    List<String> tids = tenantService.getTenantUuids(dc, false);
                    // Tenant progress is spread over 40 to 90. With 4 tenants, jump = 50 / 4 = 12
                    // and the reports are 40, 52, 64 and 76. With 0 tenants, the divisor becomes
                    // 1.
                    int start = 40;
                    int stop = 90;
                    int range = stop - start;
                    int tenantNumber = tids.size();
                    int jump = range / (tenantNumber == 0 ? 1 : tenantNumber);
                    // With more tenants than steps, integer division would give 0. For example,
                    // 120 tenants gives jump = 120 / 50 + 1 = 3 instead, and start is capped at
                    // 90.
                    if (tenantNumber > range) {
                        jump = tenantNumber / range + 1;
                    }
                    for (String tid : tids) {
                        DatabaseConfiguration dcTenant = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));
                        // Each tenant database is created empty and then gets the same scripts.
                        externalDatabaseService.createEmptyDatabase(dcTenant);
                        runRequest.setDc(dcTenant);
                        databaseManagementService.runLiquibaseScripts(runRequest);
                        request.getProgressListener().report(start);
                        start += jump;
                        if (start >= stop)
                            start = stop;
                    }
                }
                if (!multitenancyModeEnabled) {
                    request.getProgressListener().report(60);
                } else {
                    request.getProgressListener().report(90);
                }
                // From here the application uses the new database, and the master tenant is
                // enabled again.
                integration.switchSessionFactory();
                multitenancyService.setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
                if (multitenancyModeEnabled) {
                    List<String> enabledTenants = new ArrayList<>();
                    // Tenants are read from the new database, and only those it marks enabled are
                    // re-enabled and then started.
                    List<String> tids = tenantService.getTenantUuids(dc, true);
                    for (String tid : tids) {
                        if (tenantService.isTenantEnabled(dc, tid)) {
                            enabledTenants.add(tid);
                        }
                    }
                    SetEnabledStateRequest setEnabledRequest = new SetEnabledStateRequest().setEnable(true)
                            .setReason(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH)
                            .setTargetTenantUuids(enabledTenants)
                            .setFailOnError(false);
                    multitenancyService.setEnabledState(setEnabledRequest);
                    multitenancyService.startEnabledNonStartedLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
                }
                ProductLicense activeLicense = licenseService.getActiveProductLicense();
                // If the new database has no active license, the one active before the switch is
                // installed.
                if (activeLicense == null && sourceLicense != null) {
                    licensingService.installProductLicense(sourceLicense);
                }
                // A failed backup of the new database still triggers the full rollback below.
                isSelfBackupSucceeded = selfBackupService.checkAndRunSelfBackup();
                if (!isSelfBackupSucceeded) {
                    throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.selfbackup.failed.after"));
                }
            } catch (Exception e) {
                // The rollback writes back the old settings, re-enables the master tenant and the
                // tenants enabled at the start, and rethrows. The outer catch then records the
                // failure; an exception thrown during the rollback itself reaches that catch
                // instead.
                restoreDatabaseSettings(oldDc);
                multitenancyService.setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
                List<String> enabledTenantIdsConverted = new ArrayList<>(enabledTenantIds);
                SetEnabledStateRequest setEnabledRequest = new SetEnabledStateRequest().setEnable(true)
                        .setReason(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH)
                        .setTargetTenantUuids(enabledTenantIdsConverted)
                        .setFailOnError(false);
                multitenancyService.setEnabledState(setEnabledRequest);
                multitenancyService.startEnabledNonStartedLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
                throw e;
            }
            // Reached only when no step threw.
            request.getProgressListener().report(100);
            alerter.l7info("services.externaldatabase.switch.done", MultitenancyInfoService.getTenantIdentifier(),
                    Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds());
            alerter.eventInfo(EventConstants.SOURCE.EXTERNAL_DATABASE, new DatabaseSwitchFinishedEvent(multitenancyInfoService.getTenantInfo().getName()));
        } catch (Exception e) {
            alerter.error(e);
            // A non-null description marks the run as failed in the finally block.
            failureReason = Utils.getDescription(e);
            alerter.alarmError(EventConstants.SOURCE.EXTERNAL_DATABASE,
                    new DatabaseSwitchFailedEvent(multitenancyInfoService.getTenantInfo().getName(),
                            failureReason));
        } finally {
            synchronized (LOCK) {
                // Runs on every outcome, so a queued switch never stays RUNNING after this method
                // returns; the progress listener is left as it is.
                SwitchDatabaseState state = stateHolder.get();
                state.setState(failureReason == null ? SwitchDatabaseState.STATE.SUCCEEDED : SwitchDatabaseState.STATE.FAILED)
                        .setFailureReason(failureReason);
            }
        }
    }

}
