/*
 * Contract for running closures on a thread pool, either once through queue or on every run of a
 * schedule through queueUnique. Scheduled tasks are then managed by their schedule uuid within the
 * current tenant.
 */
package com.company.product.services.util.task;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.Collection;

/**
 * Runs tasks on a thread pool, once or on a schedule.
 */
public interface TaskExecutorService {

    /**
     * Queues a task named by a message key, run as the current account.
     */
    TaskFuture queue(String taskNameKey, TaskClosure closure);

    /**
     * Queues a task run as the given account; with a null account it runs in the caller's
     * tenant, without changing the authentication.
     */
    TaskFuture queue(String name, @N AccountInfo accountInfo, TaskClosure closure);

    /**
     * Queues the task on every run of the schedule. The schedule's uuid names the task: queueing
     * another one under the same uuid replaces it. A run that falls due while the previous one
     * has not finished is left out.
     */
    void queueUnique(String name, @N AccountInfo accountInfo, Schedule schedule, TaskClosure closure);

    /**
     * Stops the scheduled task with that schedule uuid in the current tenant.
     */
    void removeTask(String scheduleUuid);

    /**
     * Removes each scheduled task in turn, the same way removeTask removes one.
     */
    void removeTasks(Collection<String> scheduleUuids);

    /**
     * The schedule of the task with that schedule uuid in the current tenant, or null.
     */
    Schedule getTaskSchedule(String scheduleUuid);
}
