/*
 * Connects savepoint handling to tenant lifecycle and application events. When a normal tenant is
 * enabled, it queues, as the system account for that tenant, a silent periodic task that calls
 * killExpiredSavepoints for that tenant's id every 45 minutes. It also forwards three events to
 * SavepointService: auto-update finished, system time changed and system time change accepted. The
 * event handlers only run because init registers this instance with the alerter.
 */
package com.company.product.services.savepoint.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.autoupdate.core.event.AutoUpdateFinishedEvent;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.i18n.core.TimezoneManagementService;
import com.company.product.services.i18n.core.model.SystemFormatsInfo;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.timecounter.core.event.SystemTimeChangeAcceptedEvent;
import com.company.product.services.timecounter.core.event.SystemTimeChangedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SavepointEventHandlingService implements TenantLifecycleAware {

    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private SavepointService savepointService;
    @Autowired
    private KillExpiredSavepointService killExpiredSavepointService;
    @Autowired
    private TimezoneManagementService timezoneManagementService;
    @Autowired
    private SystemFormatsResolver systemFormatsResolver;
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    /**
     * Used as the count for a MINUTE-based periodical schedule, which gives one run every 45
     * minutes.
     */
    private static final int AUTOMATIC_EXPIRED_SAVEPOINT_REMOVAL_RATE_IN_MINUTES = 45;

    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    @Override
    public void tenantAfterEnable(final TenantLifecycleRequest request) {
        // Tenants that are not normal get no removal schedule.
        if (request.isNormalTenant()) {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    scheduleRemovalExpiredRecoverypoints(request.getTid());
                    return null;
                }
            }.runAsSystemNoException(request.getTid());
        }
    }

    /**
     * The localized text serves both as the task name passed to queueUnique and as the schedule
     * name. The schedule uses the configured default timezone, except when that setting is
     * AUTOMATIC_DETECTION, compared without case, in which case the detected zone is used.
     */
    private void scheduleRemovalExpiredRecoverypoints(final String tid) {
        String scheduleName = Lang.get("service.savepoint.removal.expired.savepoints.schedule.name");
        SystemFormatsInfo systemFormats = systemFormatsResolver.getSystemFormatsInfo();
        String defaultTimezone = systemFormats.getDefaultTimezone();
        if ("AUTOMATIC_DETECTION".equalsIgnoreCase(defaultTimezone)) {
            defaultTimezone = timezoneManagementService.detectTimezone();
        }
        taskExecutorService.queueUnique(
                scheduleName,
                BasicAccountInfo.createSystem(tid),
                Schedule.createPeriodical(
                        scheduleName, ScheduleConstants.EveryType.MINUTE, AUTOMATIC_EXPIRED_SAVEPOINT_REMOVAL_RATE_IN_MINUTES
                ).setTimezone(defaultTimezone).beSilent(),
                (TaskClosure) taskContext -> killExpiredSavepointService.killExpiredSavepoints(tid)
        );
    }

    @EventListener
    private void onAutoUpdateFinished(AutoUpdateFinishedEvent event) {
        savepointService.updateAfterProductUpgradeOrImportFinish();
    }

    /**
     * A SavepointServiceException from onTimeSystemChanged propagates out of this handler.
     */
    @EventListener
    private void onSystemTimeChanged(SystemTimeChangedEvent event) throws SavepointServiceException {
        savepointService.onTimeSystemChanged();
    }

    @EventListener
    private void onSystemTimeChangeAccepted(SystemTimeChangeAcceptedEvent event) {
        savepointService.resumeSavepointRetention();
    }

}
