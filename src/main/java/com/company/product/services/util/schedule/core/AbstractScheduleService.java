/*
 * Keeps per-tenant maps from schedule uuid to ScheduleMetadata and fires callbacks once their next
 * run time has passed. add works out the first run through ScheduleCalculationService, stores it
 * and reports it to the callback. A single daemon timer thread calls the subclass's doNextRuns
 * every second, and the subclass calls runSchedules per tenant. runSchedules advances due
 * schedules under LOCK and runs their callbacks outside it, as the account that registered them.
 */
package com.company.product.services.util.schedule.core;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;
import com.company.product.services.util.schedule.model.ScheduleMetadata;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Keeps the registered schedules and runs their callbacks when due. A timer thread, started by
 * initialize, calls doNextRuns once a second; subclasses visit every tenant there and call
 * runSchedules in its context.
 *
 * A schedule with a reference time counts it as its last run: a run missed since then happens
 * right after registration. Runs missed while waiting are not repeated, only counted as skipped.
 */
public abstract class AbstractScheduleService implements ScheduleService {

    /**
     * Guards every tenant's schedules.
     */
    protected final Object LOCK = new Object();

    /**
     * Week interval of daily schedules is counted from Monday.
     */
    private static final ScheduleConstants.FIRST_DAY_OF_WEEK FIRST_DAY_OF_WEEK = ScheduleConstants.FIRST_DAY_OF_WEEK.MONDAY;

    @Autowired
    @Qualifier("AlerterScheduling")
    protected Alerter alerter;

    @Autowired
    protected ScheduleCalculationService scheduleCalculationService;

    @Autowired
    private RunAsService runAsService;

    /**
     * Null until initialize and again after shutdown; both methods synchronize on the instance, so
     * starting and stopping cannot interleave.
     */
    private ScheduledExecutorService timer;

    public abstract void doNextRuns();

    protected abstract ScheduleHolder getScheduleHolder(String tid);

    protected abstract ScheduleHolder getScheduleHolder();

    /**
     * Starts the timer; a second call does nothing.
     */
    protected synchronized void initialize() {
        if (timer == null) {
            // A daemon thread, so a live scheduler does not keep the JVM running.
            timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "Scheduler");
                thread.setDaemon(true);
                return thread;
            });
            // With a fixed delay, each tick starts one second after the previous pass ended, so a
            // slow pass delays later ones instead of overlapping them.
            timer.scheduleWithFixedDelay(() -> {
                // The catch is needed because a throwable escaping a periodic task would suppress
                // all of its later executions.
                try {
                    doNextRuns();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }, 1, 1, TimeUnit.SECONDS);
        }
    }

    @PreDestroy
    protected synchronized void shutdown() {
        if (timer != null) {
            // shutdownNow interrupts a pass in progress; clearing the field lets initialize start
            // a new timer.
            timer.shutdownNow();
            timer = null;
        }
    }

    @Override
    public void add(Schedule schedule, @N AccountInfo accountInfo, ScheduleCallback callback) {
        // Without an account, the callback runs as a basic account; if that account has no tenant,
        // the current tenant is used below.
        AccountInfo account = accountInfo == null ? BasicAccountInfo.create() : accountInfo;
        DateTime now = DatetimeUtils.getCurrentDatetime();
        if (schedule.getUuid() == null) {
            // The generated uuid is written into the schedule itself, so the caller can use it
            // later for remove or get.
            schedule.setUuid(UUID.randomUUID().toString());
        }
        ScheduleMetadata metadata = new ScheduleMetadata(schedule, account, callback, now);
        DateTime first;
        // For example, an hourly periodic schedule with reference time 10:00 added at 12:30 finds
        // 11:00 as its next run, which is before now, so it runs at once; without a reference time
        // now is the anchor, and the first run is 13:30.
        if (schedule.isRunNow()) {
            first = now;
        } else if (schedule.getReferenceTime() != null) {
            first = scheduleCalculationService.getNextRun(schedule, schedule.getReferenceTime(), FIRST_DAY_OF_WEEK, now);
            // A null result, meaning no run at all, stays null, so runSchedules never fires the
            // schedule.
            if (first != null && first.isBefore(now)) {
                first = now;
            }
        } else {
            first = scheduleCalculationService.getNextRun(schedule, now, FIRST_DAY_OF_WEEK, now);
        }
        metadata.setNextRunTz(first);

        String tid = account.getTenantIdentifier() == null ? MultitenancyInfoService.getTenantIdentifier() : account.getTenantIdentifier();
        synchronized (LOCK) {
            // An existing uuid is overwritten, losing the old metadata with its counts and next
            // run.
            getScheduleHolder(tid).getUuidToSchedule().put(schedule.getUuid(), metadata);
        }
        if (!schedule.isSilent()) {
            alerter.l7info("services.schedule.added", schedule.getName(), String.valueOf(first));
        }
        // The callback hears the first run time, possibly null, right after registration and
        // outside the lock.
        notifyNextRun(metadata);
    }

    @Override
    public void remove(String uuid) {
        synchronized (LOCK) {
            // The lookup uses the current tenant's holder, which may differ from the account
            // tenant that add used.
            getScheduleHolder().getUuidToSchedule().remove(uuid);
        }
    }

    @Override
    public Schedule get(String uuid) {
        synchronized (LOCK) {
            ScheduleMetadata metadata = getScheduleHolder().getUuidToSchedule().get(uuid);
            return metadata == null ? null : metadata.getSchedule();
        }
    }

    /**
     * Runs the due schedules of the current tenant.
     */
    protected void runSchedules(DateTime now) {
        List<ScheduleMetadata> due = new ArrayList<>();
        synchronized (LOCK) {
            // The loop runs over a copy because run-once schedules are removed from the map inside
            // it.
            for (ScheduleMetadata metadata : new ArrayList<>(getScheduleHolder().getUuidToSchedule().values())) {
                DateTime nextRun = metadata.getNextRunTz();
                // Skipped when the schedule is not yet due or will never run again.
                if (nextRun == null || nextRun.isAfter(now)) {
                    continue;
                }
                Schedule schedule = metadata.getSchedule();
                DateTime following = null;
                if (schedule.isRunOnce()) {
                    // A run-once schedule leaves the map before its callback runs, and its next
                    // run stays null.
                    getScheduleHolder().getUuidToSchedule().remove(schedule.getUuid());
                } else {
                    // For example, an hourly schedule due at 10:00 and checked at 12:30 skips
                    // 11:00 and 12:00, adding 2 to the skip count, gets 13:00 as its next run, and
                    // adds 1 to the run count.
                    following = scheduleCalculationService.getNextRun(schedule, nextRun, FIRST_DAY_OF_WEEK, metadata.getAnchor());
                    while (following != null && !following.isAfter(now)) {
                        metadata.incSkipCount();
                        following = scheduleCalculationService.getNextRun(schedule, following, FIRST_DAY_OF_WEEK, metadata.getAnchor());
                    }
                }
                metadata.incRunCount();
                metadata.setNextRunTz(following);
                due.add(metadata);
            }
        }
        // Callbacks run outside the lock, so they may add or remove schedules.
        for (ScheduleMetadata metadata : due) {
            // Listeners hear the new next run before the callback itself runs.
            notifyNextRun(metadata);
            if (!metadata.getSchedule().isSilent()) {
                alerter.l7info("services.schedule.run", metadata.getSchedule().getName(), String.valueOf(metadata.getNextRunTz()));
            }
            // The callback receives the already advanced next run time, which is null for run-once
            // or finished schedules, and runs as the account stored at registration.
            runAsService.runAsNoException(() -> metadata.getCallback().execute(metadata.getNextRunTz()), metadata.getAccountInfo());
        }
    }

    private void notifyNextRun(ScheduleMetadata metadata) {
        try {
            // A failure here is only logged, so it cannot stop add or the run loop.
            metadata.getCallback().onNextRunDateDetermined(metadata.getNextRunTz());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
