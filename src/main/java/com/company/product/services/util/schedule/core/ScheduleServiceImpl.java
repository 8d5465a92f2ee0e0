/*
 * Keeps each tenant's schedules in its own ScheduleHolder inside a TenantLocal, and drops that
 * holder when the tenant is disabled or removed. When the master tenant is enabled, it runs
 * initialize on startup. It then queues a silent periodical watchdog task, built from MINUTE and
 * 60, under the master system account. doNextRuns and the watchdog both walk every tenant while
 * holding LOCK. The first hands one shared timestamp to runSchedules, and the second logs one dump
 * line covering all tenants.
 */
package com.company.product.services.util.schedule.core;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.core.EventService;
import com.company.product.services.i18n.LangPlatform;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;
import com.company.product.services.util.schedule.model.ScheduleMetadata;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScheduleServiceImpl extends AbstractScheduleService implements TenantLifecycleAware {

    @Autowired
    protected EventService eventService;
    @Autowired
    protected TaskExecutorService taskExecutorService;

    // tenant specific schedules
    private final TenantLocal<ScheduleHolder> schedules = new TenantLocal<ScheduleHolder>() {
        @Override
        protected ScheduleHolder initialValue() {
            // Gives each tenant's holder a back-reference to this service.
            return new ScheduleHolder(ScheduleServiceImpl.this);
        }
    };

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Only the master tenant queues the watchdog, which then walks all tenants itself.
        if (request.isMasterTenant()) {
            if (request.isStartup()) {
                // initialize runs only when the enable happens at startup, not on a later enable
                // of the master tenant.
                initialize();
            }
            String watchdogTaskName = LangPlatform.get("services.schedule.watchdog.task.name");
            Schedule watchdogSchedule = Schedule.createPeriodical(UUID.randomUUID(), watchdogTaskName, ScheduleConstants.EveryType.MINUTE, 60, null)
                    .beSilent();
            taskExecutorService.queueUnique(watchdogTaskName, BasicAccountInfo.createMasterSystem(), watchdogSchedule,
                    (TaskClosure) factory -> {
                        runPeriodicWatchdog();
                    });
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        removeAllTenantData(request.getTid());
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        removeAllTenantData(request.getTid());
    }

    private void removeAllTenantData(String tid) {
        // Taking LOCK keeps removal from interleaving with doNextRuns or the watchdog while they
        // iterate the holders.
        synchronized (LOCK) {
            schedules.remove(tid);
        }
    }

    @Override
    public void add(Schedule schedule, @N AccountInfo accountInfo, ScheduleCallback callback) {
        // A null account is replaced by BasicAccountInfo.create(), so the base class never
        // receives null.
        AccountInfo targetAccount = accountInfo == null ? BasicAccountInfo.create() : accountInfo;
        super.add(schedule, targetAccount, callback);
    }

    public void doNextRuns() {
        synchronized (LOCK) {
            // Taken once, before iterating, so every tenant's schedules are judged against the
            // same instant.
            final DateTime now = DatetimeUtils.getCurrentDatetime();
            schedules.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    runSchedules(now);
                    return null;
                }
            });
        }
    }

    /**
     * Looks up the holder by an explicit tenant id rather than the current tenant context.
     */
    protected ScheduleHolder getScheduleHolder(String tid) {
        return schedules.get(tid);
    }

    protected ScheduleHolder getScheduleHolder() {
        return schedules.get();
    }

    void runPeriodicWatchdog() {
        // A one-element array lets the anonymous closure append text across tenants, since a local
        // String could not be reassigned inside it.
        final String[] scheduleInfo = {""};
        synchronized (LOCK) {
            schedules.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // Neither call passes a tenant id, so both depend on the tenant context
                    // current during this pass.
                    ScheduleHolder scheduleHolder = schedules.get();
                    String tid = MultitenancyInfoService.getTenantIdentifier();
                    Map<String, ScheduleMetadata> uuidToSchedule = scheduleHolder.getUuidToSchedule();
                    String scheduleText = "";
                    for (String uuid : uuidToSchedule.keySet()) {
                        ScheduleMetadata schedule = uuidToSchedule.get(uuid);
                        // Entries without a schedule are skipped, but the tenant still gets its
                        // own line, possibly with empty schedule text.
                        if (schedule.getSchedule() != null) {
                            scheduleText += LangPlatform.get("services.schedule.dump.schedule", schedule.getSchedule().getName(), schedule.getNextRunTz(),
                                    schedule.getRunCount(), schedule.getSkipCount());
                        }
                    }
                    scheduleInfo[0] += LangPlatform.get("services.schedule.dump.tenant", tid, scheduleText);
                    return null;
                }
            });
        }
        // Logged after LOCK is released, as one info line holding every tenant's dump.
        alerter.info(LangPlatform.get("services.schedule.dump.line", scheduleInfo[0]));
    }

}
