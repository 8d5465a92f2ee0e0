/*
 * Base for thread-pool task services. queue submits a closure to the subclass's executor, and the
 * worker thread then runs it either in the tenant of the thread that queued it or as a given
 * account. queueUnique registers a schedule whose callback queues the task on each run, but only
 * when the previous run of that schedule in the same tenant has finished; scheduledRuns carries
 * those futures between calls, keyed by tenant and uuid. Subclasses supply the executor and the
 * two log methods.
 */
package com.company.product.services.util.task;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Runs queued tasks on the executor that the subclass creates, and scheduled tasks through the
 * schedule service. Task failures are logged, never rethrown.
 */
public abstract class AbstractTaskExecutorService implements TaskExecutorService {

    /**
     * Null until the subclass creates it.
     */
    protected volatile ExecutorService executor;

    /**
     * Incremented when a worker starts a task rather than at submission, so tasks still waiting in
     * the queue are not counted.
     */
    private final AtomicInteger runningCount = new AtomicInteger();
    private final AtomicInteger rejectedCount = new AtomicInteger();

    /**
     * Last queued run of each scheduled task, by tenant and schedule uuid.
     */
    private final Map<String, Future<?>> scheduledRuns = new ConcurrentHashMap<>();

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private RunAsService runAsService;

    @Autowired
    private ScheduleService scheduleService;

    protected abstract void logException(Throwable throwable);

    protected abstract void logError(String message);

    protected ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Tasks running at the moment.
     */
    protected int getRunningCount() {
        return runningCount.get();
    }

    /**
     * Tasks the executor refused since startup.
     */
    protected int getRejectedCount() {
        return rejectedCount.get();
    }

    @Override
    public TaskFuture queue(String name, @N AccountInfo accountInfo, TaskClosure closure) {
        ExecutorService taskExecutor = getExecutor();
        // The refusal is counted and logged before the throw, so callers such as the schedule
        // callback can swallow the exception without losing the record.
        if (taskExecutor == null) {
            rejectedCount.incrementAndGet();
            logError(Lang.get("services.task.not.started", name));
            throw new RejectedExecutionException(Lang.get("services.task.not.started", name));
        }
        // Read on the queuing thread and captured by the lambda, because run executes later on a
        // pool thread.
        final String callerTid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
        try {
            Future<?> future = taskExecutor.submit(() -> run(name, accountInfo, callerTid, closure));
            return new TaskFuture(name, future);
        } catch (RejectedExecutionException e) {
            rejectedCount.incrementAndGet();
            logError(Lang.get("services.task.rejected", name));
            throw e;
        }
    }

    private void run(String name, @N AccountInfo accountInfo, String callerTid, TaskClosure closure) {
        runningCount.incrementAndGet();
        // The pool thread's own tenant is saved and restored in finally, so a task does not leave
        // its tenant behind for the next task on that thread.
        String oldTid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
        try {
            if (accountInfo == null) {
                MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(callerTid);
                closure.execute(applicationContext);
            } else {
                runAsService.runAs(() -> closure.execute(applicationContext), accountInfo);
            }
        } catch (Throwable t) {
            // Because Throwable is caught, the future always completes normally; failures show
            // only in the logs, and runningCount is still decremented.
            logError(Lang.get("services.task.failed", name));
            logException(t);
        } finally {
            MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(oldTid);
            runningCount.decrementAndGet();
        }
    }

    @Override
    public void queueUnique(String name, @N AccountInfo accountInfo, Schedule schedule, TaskClosure closure) {
        scheduleService.add(schedule, accountInfo, new ScheduleCallback() {
            // Next run times are not used by this callback.
            @Override
            public void onNextRunDateDetermined(DateTime nextRunTz) {
            }

            @Override
            public void execute(DateTime deadline) {
                // The tenant is read on the thread the schedule service calls execute on, so the
                // key matches what removeTask builds only when both run in the same tenant.
                String key = MultitenancyInfoService.getTenantIdentifier() + "/" + schedule.getUuid();
                Future<?> previous = scheduledRuns.get(key);
                // A run still queued or running makes this call a no-op, and the deadline is not
                // used.
                if (previous != null && !previous.isDone()) {
                    return;
                }
                try {
                    // On refusal the old, finished future stays in the map, so the next due run
                    // tries again.
                    scheduledRuns.put(key, queue(name, accountInfo, closure).getFuture());
                } catch (RejectedExecutionException e) {
                    // already counted and logged by queue
                }
            }
        });
    }

    @Override
    public void removeTask(String scheduleUuid) {
        // Unregisters the schedule, then forgets its last future; a run already queued is not
        // cancelled and finishes on its own.
        scheduleService.remove(scheduleUuid);
        scheduledRuns.remove(MultitenancyInfoService.getTenantIdentifier() + "/" + scheduleUuid);
    }

    @Override
    public void removeTasks(Collection<String> scheduleUuids) {
        for (String scheduleUuid : scheduleUuids) {
            removeTask(scheduleUuid);
        }
    }

    @Override
    public Schedule getTaskSchedule(String scheduleUuid) {
        return scheduleService.get(scheduleUuid);
    }
}
