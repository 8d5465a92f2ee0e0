/*
 * Runs queued job tasks one at a time on its own worker thread. run takes tasks from the queue
 * given through setQueue, which must be set before the thread starts. It hands each task to
 * consume, which switches to the task's account and calls doJobRun. doJobRun claims the job with
 * acceptJob and creates and starts an execution through handleJobRunTask; once the job is
 * accepted, it always releases it and runs post-job tasks. currentTask is shared with threads
 * calling stopJob, postJobMessage and the live queries, and LOCK guards its setting, its clearing
 * and each job-id check together with the call that follows it.
 */
package com.company.product.services.job.run.jobRunner.thread;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.call.FinishJobExecutionRequest;
import com.company.product.services.job.jobExecution.call.UpdateSummaryStatisticsRequest;
import com.company.product.services.job.jobExecution.events.JobExecutionCreationFailedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionFailedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionRunningEvent;
import com.company.product.services.job.jobExecution.exceptions.AlreadyRunningException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.events.ScheduledRunSkippedAlreadyRunningEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.jobRunner.JobRunnerService;
import com.company.product.services.job.run.jobRunner.call.StartJobExecutionRequest;
import com.company.product.services.job.run.jobRunner.call.StartJobExecutionResponse;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.thread.StoppableThread;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("JobRunnerThread")
@Scope("prototype")
public class JobRunnerThread extends StoppableThread {
    // ------------------------------------------------------------------------
    // members
    // ------------------------------------------------------------------------

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private JobService jobService;

    @Autowired
    private RunAsService runAsService;

    @Autowired
    private JobRunnerService jobRunnerService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    protected EventRenderingService eventRenderingService;

    // must be set after constructor
    private BlockingQueue<JobRunTask> queue;

    /**
     * Serializes changes to currentTask with the job-id checks and runner-service calls in
     * stopJob, postJobMessage and the queries, so a task cannot be cleared between a check and its
     * call.
     */
    private final Object LOCK = new Object();
    /**
     * Holds the task being processed, or null between tasks; it is volatile so getCurrentTask sees
     * the latest value without taking LOCK.
     */
    private volatile JobRunTask currentTask;

    // ------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------

    @Override
    public void run() {
        // A generic name while idle; doJobRun gives the thread a per-job name and then sets an
        // idle name again.
        setName("JobRunner");

        // wait before consuming tasks
        Utils.sleepPeacefully(5_000);

        // Each pass blocks on take until a task arrives. The loop ends on a SHUTDOWN task, on an
        // interrupt during take, or when a shutdown or interrupt flag is seen after a task. Any
        // other failure is reported and the next task is taken.
        while (true) {
            try {
                final JobRunTask task = queue.take();
                if (task != null && task.getType() == JobRunTask.TYPE.SHUTDOWN) {
                    break;
                }
                consume(task);
            } catch (InterruptedException t) { // interrupted: stop consuming
                // take signals interruption by throwing, which also clears the interrupt flag, so
                // the loop must exit here rather than rely on the later check.
                break;
            } catch (final Throwable t) {
                // Any other failure, including a JobRunnerException from doJobRun, is only
                // reported, so one bad task does not stop the worker.
                alerter.error(t);
            }

            // clear all
            alerter.setJobInfo(null);

            // exit the loop if shutdown or interruption is requested
            if (isShutdown() || Thread.currentThread().isInterrupted()) {
                break;
            }
        }
    }

    /**
     * Stops every step of the running job through the runner service. reason must be a
     * JobRunTask.STOP_REASON, or the cast throws. Holding LOCK keeps this from interleaving with a
     * job-id-gated call.
     */
    protected void onShutdown(Thread t, Enum reason, String reasonDescription) {
        synchronized (LOCK) {
            jobRunnerService.stop(t, JobRunTask.STOP_TYPE.ALL, null, (JobRunTask.STOP_REASON) reason, reasonDescription);
        }
    }

    // ------------------------------------------------------------------------
    // Private methods
    // ------------------------------------------------------------------------

    private void consume(JobRunTask task) throws Exception {
        // A null task, or one without a job, is dropped; run still clears the alerter job info
        // afterwards.
        if ((task == null) || (task.getJob() == null)) {
            return;
        }
        // Tags alerts with the job id only; handleJobRunTask adds the execution id once the
        // execution exists.
        alerter.setJobInfo(EventJobInfo.create(task.getJob().getId()));

        // run the job as the task's account
        runAsService.runAs(() -> doJobRun(task), task.getAccountInfo());
    }

    /**
     * Acts only if this thread's current task is for jobId; otherwise it returns false without
     * contacting the runner service. A null jobId never matches. The check and the stop both run
     * under LOCK, so the task cannot finish and be cleared between them.
     */
    public boolean stopJob(Long jobId, JobRunnerThread jobRunner, JobRunTask.STOP_TYPE stopType, @N String[] sourceVids, JobRunTask.STOP_REASON reason, String reasonDescription) {
        boolean result = false;
        synchronized (LOCK) {
            if (jobId != null && currentTask != null && currentTask.getJob() != null && currentTask.getJob().getId().equals(jobId)) {
                result = jobRunnerService.stop(jobRunner, stopType, sourceVids, reason, reasonDescription);
            }
        }
        return result;
    }

    /**
     * Uses the same job-id gate as stopJob: the message is posted only while this thread runs that
     * job, and false is returned otherwise.
     */
    public boolean postJobMessage(Long jobId, JobRunnerThread jobRunner, CommonConstants.JOB_MESSAGE message) {
        boolean result = false;
        synchronized (LOCK) {
            if (jobId != null && currentTask != null && currentTask.getJob() != null && currentTask.getJob().getId().equals(jobId)) {
                result = jobRunnerService.postMessage(jobRunner, message);
            }
        }
        return result;
    }

    /**
     * Returns live statistics only for the job this thread is running; it returns null when jobId
     * is null, no task is current, or the ids differ.
     */
    public JobRunStatistics getLiveJobRunStatistics(Long jobId, JobRunnerThread jobRunner) {
        synchronized (LOCK) {
            if (jobId != null && currentTask != null && currentTask.getJob() != null && currentTask.getJob().getId().equals(jobId)) {
                return jobRunnerService.getLiveJobRunStatistics(jobRunner);
            }
        }
        return null;
    }

    /**
     * Uses the same gate as getLiveJobRunStatistics; null means this thread is not running that
     * job.
     */
    public String getCurrentActionName(Long jobId, JobRunnerThread jobRunner) {
        synchronized (LOCK) {
            if (jobId != null && currentTask != null && currentTask.getJob() != null && currentTask.getJob().getId().equals(jobId)) {
                return jobRunnerService.getCurrentActionName(jobRunner);
            }
        }
        return null;
    }

    private void doJobRun(JobRunTask task) throws JobRunnerException {

        synchronized (LOCK) {
            // Set before acceptJob, so stop and message calls for this job can reach this thread
            // from this point on.
            currentTask = task;
        }

        final var job = currentTask.getJob();

        // acceptJob claims the job for this thread. If it throws, the task is cleared and the
        // method returns without calling releaseJob or the post-job tasks.
        try {
            // prepare
            jobExecutionService.acceptJob(this, job);
        } catch (Throwable t) {
            synchronized (LOCK) {
                currentTask = null;
            }

            // An already-running job is handled apart from other failures and is not passed to
            // alerter.error; a scheduled run raises a skipped-run alarm.
            if (t instanceof AlreadyRunningException) {
                if (task.isScheduled()) {
                    final var scheduleId = task.getJobScheduleId();
                    String jobScheduleName = null;
                    // The schedule name is looked up only for a real id; null and -1 leave it null
                    // in the event.
                    if ((scheduleId != null) && (scheduleId != -1L)) {
                        final var schedule = gr.get(JobScheduleProperties.class, scheduleId);
                        jobScheduleName = JobUtils.renderJobScheduleName(schedule, task.isScheduled());
                    }
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new ScheduledRunSkippedAlreadyRunningEvent(job, jobScheduleName));
                } else {
                    Lang.get("services.job.execution.job.already.running", job.getName(), Utils.getDescription(t));
                }
            } else {
                // Any other acceptance failure is logged and announced as a failed execution
                // creation, described by the job's type, its target storage type and getHvType.
                alerter.error(t);
                JobTypeDescriptor descriptor = eventRenderingService.describe(
                        JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()),
                        job.getHvType());

                alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionCreationFailedEvent(job, descriptor));
            }
            return;
        }

        // These stay null and empty when no execution is returned, so runPostJobTasks then gets a
        // null state and run type and no items to update.
        JobExecution lastExecution = null;
        Collection<String> diToUpdate = Collections.emptyList();
        try {
            // The job name is cut to its first 30 characters for the thread name.
            setName(Lang.get("services.job.execution.job.thread.name", StringUtils.left(job.getName(), 30), job.getId()));
            // Only RUN tasks are processed. Any other type throws here, and through the catch
            // below it reaches the caller as a JobRunnerException after the finally cleanup.
            if (task.getType() != JobRunTask.TYPE.RUN) {
                throw new FeatureNotSupportedException("unsupported task type: " + task.getType());
            }
            // do job
            final var response = handleJobRunTask(task);
            if (response != null) {
                // The returned execution goes through gr.reattach before its state and run type
                // are read in the finally block.
                lastExecution = gr.reattach(response.getOne());
                diToUpdate = response.getTwo();
            }
        } catch (Throwable t) {
            // Every failure is wrapped, and the finally block still releases the job before the
            // exception leaves.
            throw new JobRunnerException(t);
        } finally {
            // Release and the post-job tasks each have their own try, so a failure in one is
            // reported and the other still runs.
            try {
                // finalize
                jobExecutionService.releaseJob(this, job);
            } catch (Throwable t) {
                alerter.error(t);
            }

            try {
                jobExecutionService.runPostJobTasks(job,
                        lastExecution == null ? null : lastExecution.getState(),
                        lastExecution == null ? null : lastExecution.getRunType(),
                        diToUpdate);
            } catch (Throwable t) {
                alerter.error(t);
            }

            // Cleared only after release and the post-job tasks, so job-id-gated calls still find
            // this job until cleanup ends.
            synchronized (LOCK) {
                currentTask = null;
            }

            setName(Lang.get("services.job.execution.job.thread.name.empty", getId()));
        }
    }

    /**
     * Creates an execution for the task, announces it as running and starts it through the runner
     * service. Returns the execution paired with the items the runner reports for update. Returns
     * null when starting fails after the execution exists, while creation failures are thrown
     * instead.
     */
    private Pair<JobExecution, Collection<String>> handleJobRunTask(JobRunTask task) throws JobRunnerException {

        final Job job = task.getJob();
        JobExecution je;

        try {
            je = jobExecutionService.createExecution(
                    task.isScheduled(),
                    task.getJobScheduleId(),
                    task.getJob(),
                    DtoHelperService.convertTo(JobExecution.RUN_TYPE.class, task.getRunType()),
                    task.getSourceVids(),
                    DtoHelperService.convertTo(JobExecution.BACKUP_TYPE.class, task.getBackupType()),
                    DtoHelperService.convertTo(JobExecution.FULL_BACKUP_MODE.class, task.getFullBackupMode()),
                    DtoHelperService.convertTo(JobExecution.SITE_RECOVERY_RUN_TYPE.class, task.getSiteRecoveryRunType()),
                    DtoHelperService.convertTo(JobExecution.RECOVERY_TIME_OBJECTIVE_TYPE.class, task.getRecoveryTimeObjectiveType()),
                    task.getRecoveryTimeObjective(),
                    DtoHelperService.convertTo(JobExecution.FAILOVER_TYPE.class, task.getFailoverType()),
                    task.getCustomKeepSavepointCount(),
                    task.getCustomKeepSavepointType(),
                    jobExecution -> {
                        // Called with the new execution, so later alerts carry both the job id and
                        // the execution id.
                        alerter.setJobInfo(EventJobInfo.create(jobExecution.getJob().getId(), jobExecution.getId()));
                    },
                    task.isUseLastRunSavepointRetentionSetting(),
                    task.getResume()
            );
        } catch (Throwable t) {
            // Creation failed, so there is no execution to finish; only a creation-failed event is
            // raised before rethrowing.
            JobTypeDescriptor descriptor = eventRenderingService.describe(
                    JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()),
                    job.getHvType());

            alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionCreationFailedEvent(job, descriptor));
            throw new JobRunnerException(t);
        }

        // This time gives the failure event its duration and feeds the summary statistics written
        // by cleanupJobState.
        final DateTime startTime = DatetimeUtils.getCurrentDatetime();
        try {

            JobTypeDescriptor descriptor = eventRenderingService.describe(
                    JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()),
                    job.getHvType());

            alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionRunningEvent(
                    job,
                    je.getId(),
                    task.getInitiatedByInfo().getUserId(),
                    task.isScheduled(),
                    descriptor));

            final StartJobExecutionRequest request = new StartJobExecutionRequest()
                    .setJobExecution(je)
                    .setDeadline(task.getDeadline())
                    .setScheduled(task.isScheduled())
                    .setJobScheduleId(task.getJobScheduleId())
                    .setInitiatedByUserId(task.getInitiatedByInfo().getUserId());

            // The response's update list becomes the second value of the pair, and in doJobRun it
            // is the list passed to runPostJobTasks.
            StartJobExecutionResponse response = jobRunnerService.start(request);
            return new ImmutablePair<>(je, response.getDiToUpdate());
        } catch (Throwable t) {
            // report error
            alerter.error(t);
            // This is a failure after the execution exists. The error is logged, and a failed
            // event carries the whole seconds elapsed since startTime; for example, 4.7 s reports
            // 4. Then the execution and the job are marked failed.
            JobTypeDescriptor descriptor = eventRenderingService.describe(
                    JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()),
                    job.getHvType());

            // publish an event that job has been finished (failed)
            alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionFailedEvent(
                    job,
                    null,
                    Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                    je.getId(),
                    descriptor));

            cleanupJobState(job,je,startTime);
        }
        // Reached only when starting failed; doJobRun then runs the post-job tasks with a null
        // state and run type.
        return null;
    }

    /**
     * Marks the execution FAILED, stores summary statistics with speed 0 and the time elapsed
     * since startTime, then sets the job status to FAILED. All three steps share one try, so a
     * failure skips the remaining steps and is only logged.
     */
    private void cleanupJobState(Job job, JobExecution je, DateTime startTime) {
        try {
            // finish job execution as failed
            final FinishJobExecutionRequest request = new FinishJobExecutionRequest()
                    .setJobExecution(je)
                    .setState(JobExecution.STATE.FAILED);
            jobExecutionService.finishExecution(request);

            final UpdateSummaryStatisticsRequest updateSummaryStatisticsRequest = new UpdateSummaryStatisticsRequest()
                    .setSpeed(0L)
                    .setDuration(new Interval(startTime, DateTime.now()).toDurationMillis())
                    .setJobExecution(je);
            jobExecutionService.updateSummaryStatistics(updateSummaryStatisticsRequest);

            // change also state of job to "failed"
            jobService.updateStatus(job, Job.STATUS.FAILED);

        } catch (Throwable t1) {
            alerter.error(t1);
        }
    }

    // ------------------------------------------------------------------------
    // Accessors
    // ------------------------------------------------------------------------

    public JobRunTask getCurrentTask() {
        return currentTask;
    }

    /**
     * Must be called before the thread starts, because run blocks on this queue's take.
     */
    public void setQueue(BlockingQueue<JobRunTask> queue) {
        this.queue = queue;
    }
}
