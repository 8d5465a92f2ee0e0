/*
 * Runs queued tasks on a thread pool and logs that pool's state every ten minutes. When the master
 * tenant is enabled at startup, tenantEnable builds the executor field inherited from the base
 * class, sized from four integer settings. On every master-tenant enable it then registers a
 * silent periodic watchdog through queueUnique, and that watchdog calls runPeriodicWatchdog to log
 * pool and queue counters. On shutdown the pool is stopped with shutdownNow, and the base class's
 * error hooks report to the main alerter.
 */
package com.company.product.services.util.task;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TaskExecutorServiceImpl extends AbstractTaskExecutorService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * shutdownNow interrupts running tasks and drops waiting ones; the null check covers the case
     * where no pool was ever built.
     */
    @PreDestroy
    private void destroyMe() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    @Override
    public TaskFuture queue(String taskNameKey, TaskClosure closure) {
        return queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    /**
     * Start the thread pool executor here
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Only the master tenant builds the pool or schedules the watchdog; other tenants do
        // nothing here.
        if (request.isMasterTenant()) {
            // The pool is built only at startup, but the watchdog below is queued on every
            // master-tenant enable.
            if (request.isStartup()) {
                Integer min = settingsService.getIntegerValue("system.task.pool.thread.min");
                Integer max = settingsService.getIntegerValue("system.task.pool.thread.max");
                Integer idle = settingsService.getIntegerValue("system.task.pool.idle.seconds");
                Integer queueLength = settingsService.getIntegerValue("system.task.pool.queue.length");

                alerter.l7info("services.task.info", queueLength, min, max, idle);
                // A missing setting throws NullPointerException on unboxing; ThreadPoolExecutor
                // rejects a negative min, a max of zero or below min, or a negative idle time, and
                // ArrayBlockingQueue needs a length of at least one. With min 2, max 8 and length
                // 100, threads beyond 2 start only once 100 tasks are waiting.
                executor = new ThreadPoolExecutor(min, max, idle, TimeUnit.SECONDS, new ArrayBlockingQueue(queueLength));
            }

            // The localized name serves as both the task name and the schedule name.
            String watchdogTaskName = Lang.get("services.task.watchdog.task.name");
            //We watchdog every 10 minutes
            final Schedule watchdogSchedule = Schedule.createPeriodical(UUID.randomUUID(), watchdogTaskName, ScheduleConstants.EveryType.MINUTE, 10, null)
                    .beSilent();

            // The factory argument is ignored; the closure only runs the statistics dump.
            queueUnique(watchdogTaskName, BasicAccountInfo.createMasterSystem(), watchdogSchedule,
                    factory -> runPeriodicWatchdog());
        }
    }

    /**
     * Logs one line of pool statistics; each getter is read separately without a lock, so the
     * numbers can be slightly out of step with each other.
     */
    void runPeriodicWatchdog() {
        ExecutorService taskExecutor = getExecutor();
        // Any other executor type, or null, logs nothing.
        if (taskExecutor instanceof ThreadPoolExecutor) {
            // running and rejected come from base-class counters; the remaining values are read
            // from the pool itself.
            int running = getRunningCount();
            int rejected = getRejectedCount();
            int threads = ((ThreadPoolExecutor) taskExecutor).getPoolSize();
            int maxThreads = ((ThreadPoolExecutor) taskExecutor).getMaximumPoolSize();
            int largest = ((ThreadPoolExecutor) taskExecutor).getLargestPoolSize();
            // For the ArrayBlockingQueue built in tenantEnable, queue plus remaining equals the
            // configured queue length.
            int queue = ((ThreadPoolExecutor) taskExecutor).getQueue().size();
            int remaining = ((ThreadPoolExecutor) taskExecutor).getQueue().remainingCapacity();
            long completed = ((ThreadPoolExecutor) taskExecutor).getCompletedTaskCount();
            // The task count includes completed, running and queued tasks, so total minus
            // completed is the work still outstanding.
            long total = ((ThreadPoolExecutor) taskExecutor).getTaskCount();
            alerter.l7info("services.task.dump.line", threads, maxThreads, running, total, completed, rejected, queue, remaining, largest);
        }
    }

    /**
     * Both base-class hooks report to the main alerter as errors.
     */
    @Override
    protected void logException(Throwable throwable) {
        alerter.error(throwable);
    }

    @Override
    protected void logError(String message) {
        alerter.error(message);
    }

}
