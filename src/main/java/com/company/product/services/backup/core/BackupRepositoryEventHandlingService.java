/*
 * Runs a periodic discovery of all backup repositories. The schedule is set up once, when the
 * master tenant is enabled, with the frequency read from the backup discovery frequency setting.
 * On each tick runPeriodicDiscovery builds one synchronous, schedule-initiated request and hands
 * it to BackupService.discoverAll. Anything the pass throws is logged through the backup alerter
 * and does not propagate.
 */
package com.company.product.services.backup.core;

import com.company.product.services.backup.core.call.DiscoverAllBackupRepositoryRequest;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.service.AbstractPeriodicUpdateService;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Refreshes the backup repositories of every enabled tenant as often as
 * system.backup.discovery.frequency says. A repository that is detached, has pending changes or
 * whose transporter is busy with a job run is left out of a pass.
 */
@Service
public class BackupRepositoryEventHandlingService extends AbstractPeriodicUpdateService implements TenantLifecycleAware {

    /**
     * Takes every failure of a scheduled pass, because runPeriodicDiscovery catches all throwables
     * and reports them only here.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private BackupService backupService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // One schedule, set up with the master tenant, serves every tenant.
        if (request.isMasterTenant()) {
            setupPeriodicUpdates(Lang.get("services.backup.task.periodic.updates"), SettingsConstants.SYSTEM_BACKUP_DISCOVERY_FREQ);
        }
    }

    @Override
    protected void runPeriodicDiscovery() throws GenericServiceException {
        // The request is synchronous, so BackupService.execute runs the discovery inside this tick
        // instead of queueing a task. The tick therefore lasts as long as the whole pass.
        DiscoverAllBackupRepositoryRequest request = DiscoverAllBackupRepositoryRequest.buildSyncIgnoreLocks()
                .setSkipOnTransporterBusyWithJob(true);
        // Marks the pass as coming from the scheduler rather than from a user, and makes it
        // silent.
        request.setSilent(true).setInitiator(AbstractRequest.INITIATOR.SCHEDULE);
        try {
            backupService.discoverAll(request);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    protected String getActionName() {
        // The localized name under which the scheduled action is shown.
        return Lang.get("autoupdate.scheduled.backup.auto.refresh.action.name");
    }
}
