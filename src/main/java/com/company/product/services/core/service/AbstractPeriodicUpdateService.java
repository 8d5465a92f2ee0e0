/*
 * Runs a subclass's discovery step from a schedule that ticks every minute, but lets each tenant
 * actually run it only after its configured number of seconds has passed since its last run.
 * setupPeriodicUpdates stores the setting name and queues the task; each tick does nothing while
 * an auto update runs, otherwise it visits every enabled tenant with master, runs as system in
 * that tenant, checks the interval and records the time before calling runPeriodicDiscovery.
 * handleAutoUpdateConflict reads the same per-tenant timer and setting to report a skip event for
 * each enabled local tenant that is due.
 */
package com.company.product.services.core.service;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.autoupdate.core.integration.AutoupdateScheduledOperationManagementIntegration;
import com.company.product.services.autoupdate.core.integration.HandleScheduleConflictCallback;
import com.company.product.services.core.event.ProductUpdateSkipScheduledRefreshEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import java.util.Map;
import java.util.UUID;

import org.joda.time.LocalDateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractPeriodicUpdateService implements AutoupdateScheduledOperationManagementIntegration {
    @Autowired
    protected TaskExecutorService taskExecutorService;

    @Autowired
    protected MultitenancyInfoService multitenancyInfoService;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    @Autowired
    protected AutoUpdateService autoUpdateService;

    /**
     * Schedule tick in minutes; the real interval is the setting in seconds, so any interval below
     * a minute still runs at most once per tick.
     */
    private static final int DEFAULT_PERIOD = 1; // min

    /**
     * Last run time per tenant; null means never run or switched off, and a null with a
     * non-negative setting makes the next tick run at once.
     */
    private final TenantLocal<LocalDateTime> periodicUpdatesWaitTimer = new TenantLocal<>();

    /**
     * Set by setupPeriodicUpdates; until then hasNextRun returns false.
     */
    private String configPropertyName;

    protected abstract String getActionName();

    /**
     * The callback can fire once per due tenant; enablement is checked again inside the closure
     * because a tenant may be disabled after the map was read.
     */
    @Override
    public void handleAutoUpdateConflict(Schedule target, final int minutesSpent, final HandleScheduleConflictCallback callback) {
        final Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();
        for (final String tid : tenants.keySet()) {
            new RunAsClosureNoReturn() {
                @Override
                public void execute() {
                    boolean isStillEnabled = MultitenancyInfoService.isEnabled(tid);
                    if (isStillEnabled && hasNextRun()) {
                        callback.handle(new ProductUpdateSkipScheduledRefreshEvent(getActionName()));
                    }
                }
            }.runAsSystemNoException(tid);
        }
    }

    protected abstract void runPeriodicDiscovery() throws GenericServiceException;

    protected void setupPeriodicUpdates(String taskName, String propertyName) {
        this.configPropertyName = propertyName;
        // The schedule only drives the ticks; whether a tenant runs is decided later in
        // runPeriodicDiscoveryInternal.
        Schedule schedule = Schedule.createPeriodical(UUID.randomUUID(), taskName, ScheduleConstants.EveryType.MINUTE, DEFAULT_PERIOD, null).beSilent();
        taskExecutorService.queueUnique(taskName, BasicAccountInfo.createMasterSystem(), schedule,
                (TaskClosure) factory -> runPeriodicDiscoveryInternal());
    }

    private void runPeriodicDiscoveryInternal() {
        if (autoUpdateService.isAutoUpdateRunning()) {
            return;
        }
        final Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledTenantsWithMaster();
        for (final String tid : tenants.keySet()) {
            new RunAsClosureNoReturn() {
                @Override
                public void execute() throws Exception {
                    boolean isStillEnabled = MultitenancyInfoService.isEnabled(tid);
                    if (!isStillEnabled) {
                        return;
                    }
                    // A negative setting switches the tenant off: its timer is cleared and nothing
                    // runs.
                    Integer seconds = settingsService.getIntegerValue(configPropertyName, SettingsConstants.STOP);
                    // periods longer than an hour are rounded to whole hours
                    if (seconds > 3600) {
                        // Worked example: 5400 s gives 1.5 hours, Math.round makes it 2, so 7200
                        // s; 5000 s gives about 1.39, rounded to 1, so 3600 s.
                        seconds = Math.round(seconds / 3600.0F) * 3600;
                    }
                    if (seconds < 0) {
                        periodicUpdatesWaitTimer.set(null);
                    } else {
                        LocalDateTime lastRun = periodicUpdatesWaitTimer.get();
                        LocalDateTime now = LocalDateTime.now();

                        // With lastRun 10:00:00 and 300 s, only a tick after 10:05:00 runs;
                        // isBefore is strict, so exactly 10:05:00 waits for the next tick.
                        if (lastRun == null || lastRun.plusSeconds(seconds).isBefore(now)) {
                            // The time is recorded before discovery, so a failing run still waits
                            // a full interval before the next try.
                            periodicUpdatesWaitTimer.set(DatetimeUtils.getCurrentDatetime().toLocalDateTime());
                            runPeriodicDiscovery();
                        }
                    }
                }
            }.runAsSystemNoException(tid);
        }

        // Keeps stored times only for the tenant ids visited in this pass.
        periodicUpdatesWaitTimer.removeAllExcept(tenants.keySet());
    }

    /**
     * Same due test as a tick, but on the raw setting without the hour rounding, and false when
     * the setting is negative.
     */
    private boolean hasNextRun() {
        if (configPropertyName == null) {
            return false;
        }

        LocalDateTime lastRun = periodicUpdatesWaitTimer.get();
        LocalDateTime now = LocalDateTime.now();
        Integer seconds = settingsService.getIntegerValue(configPropertyName, SettingsConstants.STOP);
        return seconds >= 0 && (lastRun == null || lastRun.plusSeconds(seconds).isBefore(now));
    }
}
