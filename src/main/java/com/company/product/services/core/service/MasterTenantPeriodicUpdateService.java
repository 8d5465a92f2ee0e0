/*
 * Variant that queues its periodic discovery only when the master tenant is enabled and runs the
 * interval check once per tick rather than per tenant. It keeps its own setting name and last-run
 * timer apart from the parent's private ones, and its setup override replaces the parent's without
 * calling it. Discovery errors go to the alerter instead of leaving the closure.
 */
package com.company.product.services.core.service;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import java.util.UUID;

import org.joda.time.LocalDateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class MasterTenantPeriodicUpdateService extends AbstractPeriodicUpdateService implements TenantLifecycleAware {
    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    private String configPropertyName;

    private final TenantLocal<LocalDateTime> periodicUpdatesWaitTimer = new TenantLocal<>();

    protected abstract String getKeyDescription();
    protected abstract String getKeyFreq();

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Only the master tenant's enable sets up the task; the translated description key becomes
        // the task name and the frequency key the setting name.
        if(request.isMasterTenant()) {
            setupPeriodicUpdates(Lang.get(getKeyDescription()), getKeyFreq());
        }
    }

    @Override
    protected void setupPeriodicUpdates(String taskName, String propertyName) {
        this.configPropertyName = propertyName;
        // One minute per tick, matching the parent's private DEFAULT_PERIOD.
        Schedule schedule = Schedule.createPeriodical(UUID.randomUUID(), taskName, ScheduleConstants.EveryType.MINUTE, 1, null).beSilent();
        taskExecutorService.queueUnique(taskName, BasicAccountInfo.createMasterSystem(), schedule,
                (TaskClosure) factory -> runPeriodicDiscoveryInternal());
    }

    private void runPeriodicDiscoveryInternal() {
        // As in the parent, the pass is skipped while an auto update runs.
        if (autoUpdateService.isAutoUpdateRunning()) {
            return;
        }
        // Runs as system with no tenant id, so the timer holds a single entry for that context.
        new RunAsClosureNoReturn() {
            @Override
            public void execute() {
                Integer seconds = settingsService.getIntegerValue(configPropertyName, SettingsConstants.STOP);
                // periods longer than an hour are rounded to whole hours
                if (seconds > 3600) {
                    // For example, 9000 s is 2.5 hours; Math.round makes it 3, so 10800 s.
                    seconds = Math.round(seconds / 3600.0F) * 3600;
                }
                if (seconds < 0) {
                    periodicUpdatesWaitTimer.set(null);
                } else {
                    LocalDateTime lastRun = periodicUpdatesWaitTimer.get();
                    LocalDateTime now = LocalDateTime.now();

                    // With lastRun 08:00:00 and 60 s, the 08:01:00 tick does not run because
                    // isBefore is strict; the 08:02:00 tick does.
                    if (lastRun == null || lastRun.plusSeconds(seconds).isBefore(now)) {
                        periodicUpdatesWaitTimer.set(DatetimeUtils.getCurrentDatetime().toLocalDateTime());
                            // The run time is already stored, so after a caught failure the next
                            // attempt still waits the full interval.
                            try {
                                runPeriodicDiscovery();
                            } catch (GenericServiceException e) {
                                alerter.error(e);
                            }
                    }
                }
            }
        }.runAsSystemNoException();
    }
}
