/*
 * Executes a job run end to end on the caller's thread. start loads the execution and job, picks
 * the JobRunStrategy registered under the job type and hypervisor key, marks both as running and
 * builds a JobRunContext. runActions splits the progress range by action weight, runs main actions
 * with retry and post actions unconditionally, and handleResponse feeds failures and stops into
 * JobRunStatistics. finish derives the final state from those statistics, stores progress, state,
 * summary and run history, then raises the outcome event. The runs map, keyed by runner thread,
 * lets stop, postMessage and the live queries reach a run's context and current action from other
 * threads.
 */
package com.company.product.services.job.run.jobRunner;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.call.FinishJobExecutionRequest;
import com.company.product.services.job.jobExecution.call.ReportExecutionProgressRequest;
import com.company.product.services.job.jobExecution.call.UpdateSummaryStatisticsRequest;
import com.company.product.services.job.jobExecution.events.JobExecutionFailedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionPartialStoppingEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionPostingMessageEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionStoppedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionStoppingEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionSucceededEvent;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobStatistics.JobStatisticsService;
import com.company.product.services.job.jobStatistics.call.AddJobRunInfoRequest;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.call.GetTotalWorkflowWeightResponse;
import com.company.product.services.job.run.jobRunner.call.StartJobExecutionRequest;
import com.company.product.services.job.run.jobRunner.call.StartJobExecutionResponse;
import com.company.product.services.job.run.jobRunner.reporting.JobDataCopyReport;
import com.company.product.services.job.run.jobRunner.reporting.JobRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.action.job.events.JobActionFailedEvent;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Runs one job execution as a chain of processing actions. The strategy registered for the job
 * type and hypervisor supplies the main-run and post-run actions: main actions run in order until
 * one fails or the run is stopped, post actions always run. The final state of the execution is
 * then declared from what the actions and the job objects reported.
 * <p>
 * Runs are tracked by the job runner thread that started them, so stop and message requests that
 * come from other threads reach the right run.
 */
@Service
public class JobRunnerService {

    /**
     * Receives both the log lines and the alarm events; the qualifier selects the jobs alerter
     * bean.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;
    /**
     * The Lazy fields are injected as proxies that resolve their target on first use, so this bean
     * can be created before those services exist.
     */
    @Autowired
    @Lazy
    private JobExecutionService jobExecutionService;
    @Autowired
    @Lazy
    private JobService jobService;
    @Autowired
    @Lazy
    private JobStatisticsService jobStatisticsService;
    @Autowired
    @Lazy
    private EventRenderingService eventRenderingService;
    @Autowired
    @Lazy
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Job strategies keyed by job type and hypervisor.
     */
    private final Map<String, JobRunStrategy> jobRunStrategies = new ConcurrentHashMap<>();
    /**
     * Job object strategies keyed the same way; RunExecutionSteps looks them up with this key.
     */
    private final Map<String, JobObjectRunStrategy> jobObjectRunStrategies = new ConcurrentHashMap<>();
    /**
     * Site recovery action strategies are keyed by action type only, not by hypervisor.
     */
    private final Map<SiteRecoveryAction.TYPE, SiteRecoveryActionRunStrategy> siteRecoveryActionRunStrategies = new ConcurrentHashMap<>();

    /**
     * Runs in progress, keyed by the runner thread that called start.
     */
    private final Map<Thread, JobRun> runs = new ConcurrentHashMap<>();

    /**
     * Pairs a run's context with the strategy that produced its actions, so postMessage can reach
     * both from another thread.
     */
    private static class JobRun {
        private final JobRunContext context;
        private final JobRunStrategy strategy;

        private JobRun(JobRunContext context, JobRunStrategy strategy) {
            this.context = context;
            this.strategy = strategy;
        }
    }

    // ------------------------------------------------------------------------
    // Registration
    // ------------------------------------------------------------------------

    public void register(Job.TYPE jobType, CommonConstants.HvType hvType, JobRunStrategy strategy) {
        // A second registration under the same key silently replaces the first.
        jobRunStrategies.put(createKey(jobType, hvType), strategy);
    }

    public void register(Job.TYPE jobType, CommonConstants.HvType hvType, JobObjectRunStrategy strategy) {
        jobObjectRunStrategies.put(createKey(jobType, hvType), strategy);
    }

    /**
     * The job object strategy registered for the job type and hypervisor.
     */
    public JobObjectRunStrategy getJobObjectRunStrategy(Job.TYPE jobType, CommonConstants.HvType hvType) {
        // Unlike start, a missing strategy here raises FeatureNotSupportedException rather than
        // JobRunnerException.
        JobObjectRunStrategy strategy = jobObjectRunStrategies.get(createKey(jobType, hvType));
        if (strategy == null) {
            throw new FeatureNotSupportedException(Lang.get("services.jobrunner.job.object.strategy.missing", jobType, hvType));
        }
        return strategy;
    }

    public void registerAction(SiteRecoveryAction.TYPE actionType, SiteRecoveryActionRunStrategy strategy) {
        // A second registration for the same action type replaces the first.
        siteRecoveryActionRunStrategies.put(actionType, strategy);
    }

    public SiteRecoveryActionRunStrategy getSiteRecoveryActionRunStrategy(SiteRecoveryAction.TYPE actionType) {
        SiteRecoveryActionRunStrategy strategy = siteRecoveryActionRunStrategies.get(actionType);
        if (strategy == null) {
            throw new FeatureNotSupportedException(Lang.get("services.jobrunner.site.recovery.action.strategy.missing", actionType));
        }
        return strategy;
    }

    /**
     * Job type and hypervisor joined by an underscore, the key RunExecutionSteps uses as well.
     */
    static String createKey(Job.TYPE jobType, CommonConstants.HvType hvType) {
        // toString is called on both arguments, so neither may be null; BACKUP with a hypervisor
        // named H gives BACKUP_H.
        return jobType.toString() + "_" + hvType.toString();
    }

    // ------------------------------------------------------------------------
    // Run
    // ------------------------------------------------------------------------

    /**
     * Runs the execution on the calling thread and returns once its post-run actions are done and
     * its final state is stored. The discovery items the actions asked to refresh are handed back.
     */
    public StartJobExecutionResponse start(StartJobExecutionRequest request) throws JobRunnerException {
        // Captured first so that put and remove use the same key; other threads address the run by
        // this Thread object.
        final Thread runner = Thread.currentThread();
        try {
            // The execution and its job are reloaded by id rather than taken from the request.
            final JobExecution jobExecution = gr.get(JobExecution.class, request.getJobExecution().getId());
            final Job job = gr.get(Job.class, jobExecution.getJob().getId());
            final JobRunStrategy strategy = jobRunStrategies.get(createKey(job.getType(), job.getHvType()));
            // A missing strategy aborts before the execution or the job status is touched.
            if (strategy == null) {
                throw new JobRunnerException(Lang.get("services.jobrunner.strategy.missing", job.getType(), job.getHvType()));
            }

            final Long jobScheduleId = request.getJobScheduleId();
            // A null id or -1 loads no schedule, and the context gets null.
            final JobScheduleProperties jobSchedule = jobScheduleId != null && jobScheduleId != -1L
                    ? gr.get(JobScheduleProperties.class, jobScheduleId) : null;
            // Without a user id in the request, the initiator is the current account; the other
            // account given to the context is always the current one.
            final BasicAccountInfo initiatedBy = request.getInitiatedByUserId() != null
                    ? BasicAccountInfo.create(request.getInitiatedByUserId()) : BasicAccountInfo.createCurrent();

            // Both updates happen before the run is put into runs, so a stop that arrives during
            // them finds no run and returns false.
            jobExecutionService.startExecution(jobExecution);
            jobService.updateStatus(job, Job.STATUS.RUNNING);

            final DateTime jobStarted = DatetimeUtils.getCurrentDatetime();
            final JobRunContext context = new JobRunContext(job, jobExecution, jobStarted, request.getDeadline(),
                    request.isScheduled(), jobSchedule, BasicAccountInfo.createCurrent(), initiatedBy, alerter);
            // Only test runs of site recovery jobs get cleanup info in their context.
            if (job.isSiteRecovery() && jobExecution.isTestSiteRecovery()) {
                context.setSiteRecoveryTestCleanupInfo(new SiteRecoveryTestCleanupInfo());
            }

            // Registered only while actions and finish run; the finally removes it even on
            // failure, so the map keeps no run of a thread that has finished.
            runs.put(runner, new JobRun(context, strategy));
            try {
                final GetJobActionsResponse actions = strategy.getJobActions(context);
                runActions(context, jobExecution, actions);
                finish(context, jobExecution, jobStarted);
            } finally {
                runs.remove(runner);
            }
            // Read after the run has been removed; the context stays reachable through the local
            // variable.
            return new StartJobExecutionResponse(context.getPostRunActions().getDiToUpdate());
        } catch (JobRunnerException e) {
            // A JobRunnerException passes through unchanged; any other throwable, Errors included,
            // is wrapped so callers see one checked type.
            throw e;
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }

    /**
     * The main chain ends at the first failed or stopped action, or once the run is stopped. The
     * post chain runs to its end whatever happened before.
     */
    void runActions(JobRunContext context, JobExecution jobExecution, GetJobActionsResponse actions) {
        final JobRunStatistics statistics = context.getJobRunStatistics();
        final GetTotalWorkflowWeightResponse weights = getTotalWorkflowWeight(context, actions);
        alerter.l7info(Options.prefixedBy(context.getJob()), "services.jobrunner.workflow", weights);

        // Counts the weight units used so far; each action gets the range from progress to
        // progress plus its weight. Main weights 10 and 30 with a post weight of 5 give 0-10,
        // 10-40 and 40-45. Skipped main actions add nothing, so post actions begin where the main
        // chain ended.
        int progress = 0;
        for (SupportsMainRun action : actions.getMainRunActions()) {
            // Checked before each action, so a stop or a schedule window that has run out keeps
            // the next action from starting.
            if (context.isStoppedOrScheduleEndTimeNotInLimits()) {
                break;
            }
            final int span = weights.getProgressSpanMainRun(action);
            final RunJobActionRequest request = createRequest(context, jobExecution, progress, progress + span);
            final RunJobActionResponse response = runMainAction(action, request);
            // Advanced whatever the result, so a following post action starts after the failed
            // action's range.
            progress += span;
            if (!handleResponse(context, action, response)) {
                break;
            }
        }
        // Checked again after the loop because the stop may have come during the last action; the
        // flag set here makes resolveFinalState return STOPPED.
        if (context.isStoppedOrScheduleEndTimeNotInLimits()) {
            statistics.reportJobMainRunStopped();
        }

        for (SupportsPostRun action : actions.getPostRunActions()) {
            final int span = weights.getProgressSpanPostRun(action);
            final RunJobActionRequest request = createRequest(context, jobExecution, progress, progress + span);
            // Post actions go through invoke without retry; handleResponse still records their
            // failures, but its result is ignored so every post action runs.
            final RunJobActionResponse response = invoke(context, action, () -> action.postRun(request));
            progress += span;
            handleResponse(context, action, response);
        }
    }

    /**
     * A failure the action marks as retryable is retried after the configured interval, as many
     * times as the retry count setting allows. A stop ends the wait at once.
     */
    private RunJobActionResponse runMainAction(SupportsMainRun action, RunJobActionRequest request) {
        final JobRunContext context = request.getContext();
        int retries = 0;
        // Both settings default to 0, which means no retry. The interval is in minutes: a count of
        // 2 with an interval of 5 allows up to three runs, 300000 ms apart.
        int maxRetryCount = getIntegerSetting("system.job.run.retry.count", 0);
        long retryIntervalMs = TimeUnit.MINUTES.toMillis(getIntegerSetting("system.job.run.retry.interval", 0));
        while (true) {
            RunJobActionResponse response = invoke(context, action, () -> action.run(request));
            boolean failed = response.getResult() == JobObjectRunStrategy.ACTION_RESULT.FAILED;
            // Only a FAILED result is retried; FAILED_CRITICALLY and STOPPED return at once, as do
            // a non-retryable failure, an exhausted count and a stop.
            if (!failed || !response.getCanRetry() || retries >= maxRetryCount || context.isStoppedOrScheduleEndTimeNotInLimits()) {
                return response;
            }
            retries++;
            // The warning carries the retry flag and interval and is raised before the wait.
            alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new JobActionFailedEvent(context.getJob(),
                    getActionName(action), response.getReason(), true, retryIntervalMs));
            // stop calls notifyAll on this same lock, so a stop during the interval wakes the
            // thread; testing isStopped under the lock skips the wait when the stop came first. A
            // zero interval still waits 1 ms, since wait(0) would wait until notified.
            synchronized (context.getSleepLock()) {
                try {
                    if (!context.isStopped()) {
                        context.getSleepLock().wait(Math.max(1L, retryIntervalMs));
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns the last failed response without
                    // another attempt.
                    Thread.currentThread().interrupt();
                    return response;
                }
            }
        }
    }

    /**
     * Lets run and postRun, which sit on different interfaces, share the same invoke logic.
     */
    private interface ActionCall {
        RunJobActionResponse call();
    }

    /**
     * Makes the action the current one while it runs, so stops and messages reach it. An action
     * that throws, or returns nothing, counts as failed.
     */
    private RunJobActionResponse invoke(JobRunContext context, Object action, ActionCall call) {
        final String actionName = getActionName(action);
        final DateTime start = DatetimeUtils.getCurrentDatetime();
        RunJobActionResponse response;
        // Only JobAction instances become the current action; any other action leaves it null, so
        // stop and postMessage cannot reach it.
        context.setCurrentAction(action instanceof JobAction ? (JobAction) action : null);
        try {
            alerter.l7info(Options.prefixedBy(context.getJob()), "services.jobrunner.job.action.start", actionName);
            response = call.call();
            if (response == null) {
                response = RunJobActionResponse.failed(Lang.get("services.jobrunner.job.action.no.response"));
            }
        } catch (Throwable t) {
            alerter.error(t);
            response = RunJobActionResponse.failed(t);
        } finally {
            // Cleared in finally so that a stop arriving between actions does not reach a finished
            // action.
            context.setCurrentAction(null);
        }
        // Logs the result, the duration in whole seconds and the reason, with an empty string when
        // there is no reason.
        alerter.l7info(Options.prefixedBy(context.getJob()), "services.jobrunner.job.action.done", actionName,
                response.getResult(), Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                response.getReason() == null ? "" : Lang.get("common.reason", response.getReason()));
        return response;
    }

    /**
     * Records failures and stops in the run statistics. Returns false when the chain should not go
     * on.
     */
    private boolean handleResponse(JobRunContext context, Object action, RunJobActionResponse response) {
        final JobRunStatistics statistics = context.getJobRunStatistics();
        final String actionName = getActionName(action);
        switch (response.getResult()) {
            // Both failure kinds are handled alike here; only runMainAction tells them apart,
            // retrying FAILED alone.
            case FAILED:
            case FAILED_CRITICALLY:
                statistics.reportJobActionFailure(actionName);
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                        new JobActionFailedEvent(context.getJob(), actionName, response.getReason()));
                // A recorded action failure makes resolveFinalState return FAILED.
                return false;
            case STOPPED:
                // A stopped action makes the final state STOPPED unless some action also failed.
                statistics.reportJobActionStop(actionName);
                return false;
            // Any other result, success included, lets the chain go on.
            default:
                return true;
        }
    }

    private RunJobActionRequest createRequest(JobRunContext context, JobExecution jobExecution, int from, int to) {
        final JobRunStatistics statistics = context.getJobRunStatistics();
        // Each action gets a listener built with its own from and to bounds; the callback sends a
        // snapshot of the run statistics, and its errors are only logged so reporting cannot break
        // the action.
        final ProgressListener progressListener = ProgressListener.createHighPrecision(from, to, progress -> {
            try {
                jobExecutionService.reportExecutionProgress(new ReportExecutionProgressRequest()
                        .setJobExecution(jobExecution)
                        .setProgress(progress)
                        .setPlannedJobObjects(statistics.getPlannedJobObjectCount())
                        .setStates(statistics.getStepStates())
                        .setUsedSourceTransporters(statistics.getUsedSourceTransporters())
                        .setUsedTargetTransporters(statistics.getUsedTargetTransporters()));
            } catch (Throwable t) {
                alerter.error(t);
            }
        });
        return new RunJobActionRequest()
                .setContext(context)
                .setJobRunListener(new JobRunListener(jobExecution.getId(), progressListener))
                .setJobObjectStrategyMap(jobObjectRunStrategies);
    }

    static GetTotalWorkflowWeightResponse getTotalWorkflowWeight(JobRunContext context, GetJobActionsResponse actions) {
        // Each weight is asked for once and stored per action; the total sums both chains, so main
        // weights 10 and 30 with a post weight of 5 give 45.
        int total = 0;
        final Map<SupportsMainRun, Integer> mainWeights = new HashMap<>();
        final Map<SupportsPostRun, Integer> postWeights = new HashMap<>();
        for (SupportsMainRun action : actions.getMainRunActions()) {
            int weight = action.getRunWeight(context);
            mainWeights.put(action, weight);
            total += weight;
        }
        for (SupportsPostRun action : actions.getPostRunActions()) {
            int weight = action.getPostRunWeight(context);
            postWeights.put(action, weight);
            total += weight;
        }
        return new GetTotalWorkflowWeightResponse(total, mainWeights, postWeights);
    }

    // ------------------------------------------------------------------------
    // Finish
    // ------------------------------------------------------------------------

    /**
     * A failed job action fails the run, also when it was stopped. Otherwise a stop, of the whole
     * run or of any of its objects, gives STOPPED, and a failed job object gives FAILED.
     */
    public static JobExecution.STATE resolveFinalState(JobRunContext context) {
        final JobRunStatistics statistics = context.getJobRunStatistics();
        final Map<JobExecutionStep.STATE, Integer> stepStates = statistics.getStepStates();
        if (!statistics.getFailedJobActions().isEmpty()) {
            return JobExecution.STATE.FAILED;
        }
        // isStopped covers a stop of the whole run, the statistics flag a stop seen after the main
        // chain, and the STOPPED step count a stop of single objects.
        if (context.isStopped() || statistics.isMainRunWasStopped() || !statistics.getStoppedJobActions().isEmpty()
                || stepStates.getOrDefault(JobExecutionStep.STATE.STOPPED, 0) > 0) {
            return JobExecution.STATE.STOPPED;
        }
        // Failed objects fail the run only when nothing was stopped: one failed step and one
        // stopped step give STOPPED.
        if (stepStates.getOrDefault(JobExecutionStep.STATE.FAILED, 0) > 0) {
            return JobExecution.STATE.FAILED;
        }
        return JobExecution.STATE.SUCCEEDED;
    }

    public static Job.STATUS toJobStatus(JobExecution.STATE state) {
        // Every state other than SUCCEEDED and STOPPED maps to FAILED.
        switch (state) {
            case SUCCEEDED:
                return Job.STATUS.OK;
            case STOPPED:
                return Job.STATUS.STOPPED;
            default:
                return Job.STATUS.FAILED;
        }
    }

    private void finish(JobRunContext context, JobExecution jobExecution, DateTime jobStarted) throws Exception {
        final Job job = context.getJob();
        final JobRunStatistics statistics = context.getJobRunStatistics();
        final JobExecution.STATE state = resolveFinalState(context);
        final DateTime finished = DatetimeUtils.getCurrentDatetime();
        // Clamped at zero, so a clock that reads earlier at finish than at start cannot give a
        // negative duration.
        final long durationMs = Math.max(0L, finished.getMillis() - jobStarted.getMillis());
        final JobDataCopyReport finalReport = statistics.getFinalJobDataCopyReport();
        // The speed is 0 when there is no final copy report.
        final long speed = finalReport != null ? finalReport.getAverageSpeed() : 0L;

        // The last progress report with the data totals goes out first, then the state, the
        // summary and the job status, in that order; an exception in any of them leaves finish and
        // is wrapped by start.
        jobExecutionService.reportExecutionProgress(new ReportExecutionProgressRequest()
                .setJobExecution(jobExecution)
                .setPlannedJobObjects(statistics.getPlannedJobObjectCount())
                .setDataTransferred(statistics.getTotalDataCopied())
                .setDataTransferredUncompressed(statistics.getTotalDataCopiedUncompressed())
                .setUsedSourceTransporters(statistics.getUsedSourceTransporters())
                .setUsedTargetTransporters(statistics.getUsedTargetTransporters()));
        jobExecutionService.finishExecution(new FinishJobExecutionRequest().setJobExecution(jobExecution).setState(state));
        jobExecutionService.updateSummaryStatistics(new UpdateSummaryStatisticsRequest()
                .setJobExecution(jobExecution)
                .setDuration(durationMs)
                .setSpeed(speed));
        jobService.updateStatus(job, toJobStatus(state));

        // A failure to store run history is only logged, so it does not reach the caller once the
        // state is stored.
        try {
            jobStatisticsService.addJobRunInfo(new AddJobRunInfoRequest()
                    .setJob(job)
                    .setStarted(jobStarted)
                    .setFinished(finished)
                    .setScheduledRun(context.isScheduledRun())
                    .setStepStates(statistics.getStepStates())
                    .setPlannedCount(statistics.getPlannedJobObjectCount())
                    .setDuration(durationMs)
                    .setSpeed(speed)
                    .setDataTransferred(statistics.getTotalDataCopied())
                    .setDataTransferredUncompressed(statistics.getTotalDataCopiedUncompressed())
                    .setLiveData(statistics.getJobLiveDataCopyReports()));
        } catch (Throwable t) {
            alerter.error(t);
        }

        // Whole seconds, truncated: 61999 ms gives 61.
        final int secondsSpent = (int) (durationMs / 1000);
        final JobTypeDescriptor descriptor = describe(job);
        switch (state) {
            case SUCCEEDED:
                alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION,
                        new JobExecutionSucceededEvent(job, null, secondsSpent, jobExecution.getId(), descriptor));
                break;
            case STOPPED:
                alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION,
                        new JobExecutionStoppedEvent(job, null, context.getStopReason(), secondsSpent, jobExecution.getId(), descriptor));
                break;
            default:
                // Failed action names are joined by commas; when only job objects failed the list
                // is empty and null is passed instead.
                final List<String> failedActions = statistics.getFailedJobActions();
                alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionFailedEvent(job,
                        failedActions.isEmpty() ? null : String.join(", ", failedActions), secondsSpent, jobExecution.getId(), descriptor));
                break;
        }
    }

    // ------------------------------------------------------------------------
    // Requests from other threads
    // ------------------------------------------------------------------------

    /**
     * Stops the run of the given runner thread. A stop of all objects marks the whole run stopped;
     * a specific stop marks only the given source vids, and the current action is told which vids
     * keep running. Returns false when the thread runs no job.
     */
    public boolean stop(Thread jobRunner, JobRunTask.STOP_TYPE stopType, String[] sourceVids, JobRunTask.STOP_REASON reason, String reasonDescription) {
        final JobRun run = runs.get(jobRunner);
        if (run == null) {
            return false;
        }
        final JobRunContext context = run.context;
        final Job job = context.getJob();
        final Collection<String> keepRunning;
        // A null or empty vid list stops everything, whatever stopType says.
        if (stopType == JobRunTask.STOP_TYPE.ALL || sourceVids == null || sourceVids.length == 0) {
            context.setStopped(true, reason);
            alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionStoppingEvent(job, reasonDescription, describe(job)));
            keepRunning = Collections.emptySet();
        } else {
            // Stopped vids accumulate in the context, so repeated partial stops add to each other.
            context.addToStoppedSourceVids(sourceVids);
            // a stopped source that was replaced during the run stops its replacement
            for (Map.Entry<String, String> substitute : context.getNewSourceVidToInitialSourceVidMapping().entrySet()) {
                context.findAndReplacedStoppedSourceVid(substitute.getValue(), substitute.getKey());
            }
            alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionPartialStoppingEvent(job, reasonDescription, describe(job)));
            // Computed after the replacement loop, so replaced sources are excluded too.
            keepRunning = getRunningSourceVids(context);
        }
        // Between actions there is no current action; a full stop then takes effect at the main
        // loop's next check.
        final JobAction action = context.getCurrentAction();
        if (action != null) {
            action.stop(stopType, keepRunning);
        }
        // Wakes runMainAction when it is waiting before a retry.
        synchronized (context.getSleepLock()) {
            context.getSleepLock().notifyAll();
        }
        return true;
    }

    /**
     * Source vids of the run's execution steps that are not stopped.
     */
    static Set<String> getRunningSourceVids(JobRunContext context) {
        final Set<String> running = new HashSet<>();
        // Without an ExecutionStepState in the context the result is empty, so the current action
        // is told that nothing keeps running.
        final ExecutionStepState steps = context.getActionState(ExecutionStepState.class);
        if (steps != null) {
            for (String vid : steps.getJobObjectToStep().keySet()) {
                if (!context.isInStoppedSourceVids(vid)) {
                    running.add(vid);
                }
            }
        }
        return running;
    }

    /**
     * Passes the message to the strategy and the current action. Returns false when the thread
     * runs no job.
     */
    public boolean postMessage(Thread jobRunner, CommonConstants.JOB_MESSAGE message) {
        final JobRun run = runs.get(jobRunner);
        if (run == null) {
            return false;
        }
        final Job job = run.context.getJob();
        // The event is raised before delivery; the strategy always gets the message, the current
        // action only when one is running.
        alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionPostingMessageEvent(job, message.toString(), describe(job)));
        run.strategy.postMessage(run.context, message);
        final JobAction action = run.context.getCurrentAction();
        if (action != null) {
            action.post(run.context, message);
        }
        return true;
    }

    /**
     * Returns the run's live statistics object, or null when the thread runs no job.
     */
    public JobRunStatistics getLiveJobRunStatistics(Thread jobRunner) {
        final JobRun run = runs.get(jobRunner);
        return run == null ? null : run.context.getJobRunStatistics();
    }

    public String getCurrentActionName(Thread jobRunner) {
        // Null both when the thread runs no job and when it is between actions.
        final JobRun run = runs.get(jobRunner);
        if (run == null) {
            return null;
        }
        final JobAction action = run.context.getCurrentAction();
        return action == null ? null : getActionName(action);
    }

    // ------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------

    private JobTypeDescriptor describe(Job job) {
        // The event descriptor depends on the job type, its target storage type and its
        // hypervisor.
        return eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());
    }

    private static String getActionName(Object action) {
        // The simple class name serves as the action name in logs, events and the failed action
        // list.
        return CommonUtils.resolveClass(action).getSimpleName();
    }

    private int getIntegerSetting(String key, int defaultValue) {
        // A missing value, or any error while reading the setting, falls back to the default; the
        // error is logged.
        try {
            Integer value = settingsService.getIntegerValue(key);
            return value == null ? defaultValue : value;
        } catch (Throwable t) {
            alerter.error(t);
            return defaultValue;
        }
    }
}
