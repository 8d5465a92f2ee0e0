/*
 * Runs realtime replication for a job by starting one runner thread per source object and then
 * waiting for those threads to finish. execute walks the step metadata keyed by source vid.
 * Objects marked SKIP or FAIL only get their step state written. Objects to run get a run context,
 * a listener chain from createJobObjectRunActionRequest, and a start state chosen by the resume
 * check, and then their runner is started under the system identity. Runners are registered in
 * runnerInfo and counted under LOCK, which stop also takes to halt listeners and wake sleeping
 * runners, while progress and state from the runners come back through reportStepProgress.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.api.plugin.features.realtime.replication.call.GetSessionStatusResponse;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.call.ReportStepDataCopyProgressRequest;
import com.company.product.services.job.executionStep.call.ReportStepProgressRequest;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.reporting.StepRuntimeInfo;
import com.company.product.services.job.run.jobRunner.reporting.StepStateListener;
import com.company.product.services.job.run.jobRunner.reporting.StepTransportModeListener;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.runExecutionSteps.progress.ProgressCalculator;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.action.jobObject.events.processing.JobObjectProcessingStartedEvent;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.utils.RunnerThreadManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * <p>
 * This is main action to run realtime replication jobs.
 * Every job object is processed in its own runner thread.
 *
 * {@link RunRealtimeReplicationActions#LOCK} lock
 */
@Component(RunRealtimeReplicationActions.BEAN_NAME)
@Scope("prototype")
public class RunRealtimeReplicationActions extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "RunRealtimeReplicationActions";

    /**
     * Supplies the source-lock setting that every runner of one execute call receives.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Used to fetch a new RealtimeReplicationRunner bean per source object; a runner is a Thread,
     * since its state is checked and it is started.
     */
    @Autowired
    private BeanFactory beanFactory;

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    @Autowired
    private EventRenderingService eventRenderingService;

    /**
     * Queried only on resume, to check whether a job object's existing realtime session is still
     * usable.
     */
    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    //this is used as lock for runnerInfo and stop
    private final Object LOCK = new Object();
    /**
     * Starts as MAIN_RUN and decides what reportStepProgress sends, whether isStopped can ever be
     * true and whether stop acts at all.
     */
    private RUN_MODE runMode = RUN_MODE.MAIN_RUN;
    /**
     * Counts registered runners: addRunner on registration, removeRunner when a start fails,
     * resetRunner on clear, and waitForRunners blocks at the end of execute.
     */
    private final RunnerThreadManager runnerThreadManager = new RunnerThreadManager();
    /**
     * Keyed by source object vid; every read and write is done while holding LOCK, and 20 is only
     * the starting capacity.
     */
    private Map<String, RealtimeReplicationJoRunnerInfo> runnerInfo = new HashMap<>(20);
    /**
     * This field and the two below it are reassigned at the start of each execute and then read by
     * the progress callbacks of runner threads.
     */
    private JobRunStatistics jobRunStatistics;
    private ProgressCalculator progressCalculator;
    private ProgressListener progressListener;

    /**
     * MAIN_RUN reports state, start time and data copy figures, while POST_RUN reports progress
     * only and is never considered stopped.
     */
    private enum RUN_MODE {
        MAIN_RUN, POST_RUN
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        // Delegates directly; all of the action's work happens in execute.
        return execute(request);
    }

    /**
     * Starts a separate runner thread for every job object to run.
     * <p>
     * Waits for the runners to finish unless the job was stopped, in which case the runners are reset.
     */
    private RunJobActionResponse execute(RunJobActionRequest request) {
        JobRunContext jobRunContext = request.getContext();
        // The action state was stored by an earlier step of the job run; its map pairs each source
        // vid with the metadata of that object's execution step.
        ExecutionStepState executionSteps = jobRunContext.getActionState(ExecutionStepState.class);
        Map<String, ExecutionStepMetadata> jobObjectToSteps = executionSteps.getJobObjectToStep();
        // Clears runners left from an earlier call before new ones are registered, under the same
        // lock that stop uses.
        synchronized (LOCK) {
            runnerInfo.clear();
            runnerThreadManager.resetRunner();
        }
        this.jobRunStatistics = jobRunContext.getJobRunStatistics();

        this.progressListener = request.getJobRunListener().getProgressListener();
        // Built over every step, including SKIP and FAIL ones, even though those never report
        // through reportStepProgress.
        this.progressCalculator = new ProgressCalculator(jobObjectToSteps.values());

        try {
            Job job = gr.reattach(jobRunContext.getJob());

            //Gets setting "system.job.run.lock.source.vm"
            List<String> settings = settingsService.getValues("system.job.run.lock.source.vm");
            // Only the first value is read; parseBoolean gives true for "true" in any case and
            // false for anything else, including null.
            boolean lockSourceExclusively = Boolean.parseBoolean(settings.get(0));

            for (String soVid : jobObjectToSteps.keySet()) {
                // Checked before each object so that a stop or the end of the schedule window ends
                // the loop without starting more runners.
                if (isStopped(jobRunContext)) {
                    break;
                }
                ExecutionStepMetadata stepMetadata = jobObjectToSteps.get(soVid);

                // SKIP maps to SKIPPED and FAIL to FAILED; any other non-RUN type throws
                // FeatureNotSupportedException, which the SettingServiceException catch does not
                // handle, so it leaves execute after the finally block runs.
                if (stepMetadata.getRunType() != ExecutionStepMetadata.RUN_TYPE.RUN) {
                    JobExecutionStep.STATE newStepState;
                    switch (stepMetadata.getRunType()) {
                        case SKIP:
                            newStepState = JobExecutionStep.STATE.SKIPPED;
                            break;
                        case FAIL:
                            newStepState = JobExecutionStep.STATE.FAILED;
                            break;
                        default:
                            throw new FeatureNotSupportedException("unsupported run type: " + stepMetadata.getRunType());
                    }
                    JobExecutionStep step = gr.get(JobExecutionStep.class, stepMetadata.getExecutionStepId());
                    ReportStepProgressRequest requestReportStepProgress = new ReportStepProgressRequest().setJobExecutionStep(step).setState(newStepState);
                    // Reported straight through the service, so the progress calculator and the
                    // run statistics get no update for this object.
                    jobExecutionStepService.reportStepProgress(requestReportStepProgress);
                    continue;
                }
                SourceObject sourceObject = InventoryUtils.get(gr, soVid);
                SourceObjectInfo sourceObjectInfo = stepMetadata.getSrcInfo();
                // May be null if loading fails; reportStepProgress then ignores every report for
                // this step.
                JobExecutionStep jobExecutionStep = getJobExecutionStep(stepMetadata.getExecutionStepId());

                // get if unused blocks have to be skiped
                JobOptions jobOptions = gr.reattach(job.getJobOptions());
                // Only the ENABLED option value turns block skipping on; any other value, null
                // included, leaves it off.
                boolean isSkipUnusedBlocks = JobOptions.SKIP_UNUSED_BLOCKS.ENABLED.equals(jobOptions.getSkipUnusedBlocks());

                JobObjectRunContext jobObjectRunContext = new JobObjectRunContext(jobRunContext, sourceObject, sourceObjectInfo, true, 0, jobExecutionStep, isSkipUnusedBlocks);

                int progress = 0;
                // Marks the step RUNNING at 0 before the runner exists; with writeDataCopyInfo
                // true in MAIN_RUN this also saves the current data copy figures.
                reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.RUNNING, progress, null, true);
                JobTypeDescriptor descriptor = eventRenderingService.describe(activity, job.getHvType(), sourceObject.getSourceVid());

                alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobObjectProcessingStartedEvent(job, sourceObjectInfo, descriptor, jobRunContext.getJobExecutionId()));

                try {
                    String tenantUuid = MultitenancyInfoService.getTenantIdentifier();
                    // Local copy so the anonymous closure below can capture the manager.
                    RunnerThreadManager localRunnerThreadManager = runnerThreadManager;
                    alerter.l7info("services.jobrunner.job.action.jo.preparing", stepMetadata.getSrcInfo().getName());
                    final RealtimeReplicationRunner runner;
                    // Every runner info gets the same job-level progress listener, which stop
                    // calls stop() on.
                    RealtimeReplicationJoRunnerInfo jobRunnerInfo = new RealtimeReplicationJoRunnerInfo()
                            .setThread(runner = (RealtimeReplicationRunner) beanFactory.getBean("RealtimeReplicationRunner"))
                            .setLockSourceExclusively(lockSourceExclusively)
                            .setStepMetadata(stepMetadata)
                            .setCurrentProgressListener(progressListener);

                    // The runner's listener maps its reports onto the range from 0 to 100 and
                    // passes true for writing data copy info on each report.
                    RunJobObjectActionRequest runJobObjectActionRequest = createJobObjectRunActionRequest(stepMetadata, jobObjectRunContext, jobRunContext.getJobRunStatistics(),
                            jobExecutionStep, progress, 100, true);

                    //creating and adding to runner thread manager
                    synchronized (LOCK) {
                        if (isStopped(jobRunContext)) {
                            break;
                        }
                        runnerInfo.put(soVid, jobRunnerInfo);
                        runnerThreadManager.addRunner();
                    }

                    JobExecution jobExecution = gr.get(JobExecution.class, request.getContext().getJobExecutionId());
                    // A fresh run starts at CHECK_REPLICA; on resume the start state depends only
                    // on the stored realtime session.
                    RunRealtimeReplicationItem.STATE localState = RunRealtimeReplicationItem.STATE.CHECK_REPLICA;
                    if (jobExecution.getIsResume()) {
                        JobObject jobObject = (JobObject) sourceObject;
                        // A resumed object with no session id, or an empty one, goes straight to
                        // FAILED without calling the service.
                        if (jobObject.getRealtimeSessionId() != null && !jobObject.getRealtimeSessionId().isEmpty()) {
                            VirtualMachine sourceItem = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                            GetSessionStatusResponse response = realtimeReplicationJobService.getSessionStatus(jobObject, sourceItem, request.getJobRunListener().getProgressListener());
                            // Example: a resumed object whose session status call succeeds starts
                            // at REAL_TIME_REPLICATION; if the call is unsuccessful it starts at
                            // FAILED.
                            if (response.isSuccessful()) {
                                localState = RunRealtimeReplicationItem.STATE.REAL_TIME_REPLICATION;
                            } else {
                                localState = RunRealtimeReplicationItem.STATE.FAILED;
                            }
                        } else {
                            localState = RunRealtimeReplicationItem.STATE.FAILED;
                        }
                    }
                    // Effectively final copy, needed because localState is reassigned and the
                    // anonymous class can only capture final values.
                    RunRealtimeReplicationItem.STATE finalLocalState = localState;
                    // The runner is configured and started as the system user of the tenant read
                    // on this thread at the top of the try block.
                    new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            RunRealtimeReplicationItem runRealtimeReplicationItem = new RunRealtimeReplicationItem()
                                    .setExecutionStepMetadata(stepMetadata)
                                    .setJobObjectRunContext(jobObjectRunContext)
                                    .setRunnerThreadManager(localRunnerThreadManager)
                                    .setRunJobActionRequest(request)
                                    .setState(finalLocalState)
                                    .setRunJobObjectActionRequest(runJobObjectActionRequest);
                            runner.setRunRealtimeReplicationItem(runRealtimeReplicationItem);
                            // Starting after the item is set means the runner thread sees the
                            // complete item.
                            runner.start();
                            return null;
                        }
                    }.runAsSystem(tenantUuid);
                } catch (Throwable throwable) {
                    alerter.error(throwable);
                    // A runner registered but never started is removed again, because no thread
                    // would ever remove it and waitForRunners below would wait forever.
                    synchronized (LOCK) {
                        RealtimeReplicationJoRunnerInfo registered = runnerInfo.get(soVid);
                        if (registered != null && registered.getThread().getState() == Thread.State.NEW) {
                            runnerInfo.remove(soVid);
                            runnerThreadManager.removeRunner();
                        }
                    }
                }
            }
        } catch (SettingServiceException e) {
            // A failure reading the setting stops before any runner is registered, so the finally
            // block waits on an empty manager.
            alerter.error(e);
        } finally {
            // Runs on every exit path: normally it blocks until all registered runners end, and
            // when stopped it drops them without waiting.
            if (!isStopped(jobRunContext)) {
                runnerThreadManager.waitForRunners();
            } else {
                synchronized (LOCK) {
                    runnerInfo.clear();
                    runnerThreadManager.resetRunner();
                }
            }
        }
        // Every normal return reports success; per-object outcomes are carried by the step reports
        // and alerts instead.
        return RunJobActionResponse.succeeded();
    }

    private RunJobObjectActionRequest createJobObjectRunActionRequest(final ExecutionStepMetadata stepMetadata,
                                                                      JobObjectRunContext jobObjectRunContext,
                                                                      JobRunStatistics jobRunStatistics,
                                                                      final JobExecutionStep jobExecutionStep,
                                                                      int progress, int maxProgress, final boolean writeDataCopyInfo) {
        // Reports from the runner go to reportStepProgress as progress only, with no state, and
        // include data copy info when writeDataCopyInfo is set.
        ProgressListener progressListener = ProgressListener.createHighPrecision(
                progress,
                maxProgress,
                reported -> reportStepProgress(jobExecutionStep, reported, writeDataCopyInfo)
        );
        StepStateListener stepStateListener = new StepStateListener() {
            @Override
            public void reportJobObjectState(JobExecutionStep.STATE state) {
                // Terminal states are dropped here, so no runner can finish a step through this
                // listener.
                if (!state.isTerminal()) {
                    reportStepProgress(jobExecutionStep, state);
                }
            }
            @Override
            public boolean reportJobObjectLogicalStep(List<LogicalStepInfo> logicalStepsInfo) {
                // Always declines logical step reports.
                return false;
            }
        };
        StepTransportModeListener stepTransportModeListener = new StepTransportModeListener(jobExecutionStep, jobExecutionStepService);
        // The listener shares this action's jobRunStatistics, the same object reportStepProgress
        // updates.
        RunJobObjectActionRequest jobOjbectRequest = new RunJobObjectActionRequest()
                .setContext(jobObjectRunContext)
                .setJobObjectRunListener(new JobObjectRunListener(
                        stepMetadata.getExecutionStepId(),
                        progressListener,
                        stepStateListener,
                        this.jobRunStatistics,
                        stepTransportModeListener,
                        jobExecutionStepService));
        return jobOjbectRequest;
    }

    /**
     * State-only report without data copy info.
     */
    private void reportStepProgress(JobExecutionStep step, JobExecutionStep.STATE state) {
        reportStepProgress(step, state, null, null, false);
    }

    /**
     * Progress-only report, used by the runner's progress listener.
     */
    private void reportStepProgress(JobExecutionStep step, Integer progress, boolean writeDataCopyInfo) {
        reportStepProgress(step, null, progress, null, writeDataCopyInfo);
    }

    private void reportStepProgress(JobExecutionStep step, @N JobExecutionStep.STATE state, @N Integer progress, @N DateTime started, boolean writeDataCopyInfo) {
        // A step that failed to load is ignored, so nothing is sent, counted or saved for it.
        if (step == null) {
            return;
        }
        if (progress != null) {
            // Scales the value before both the service call and the calculator, for example 45
            // becomes 4500; null progress is left null.
            progress *= 100;
        }
        try {
            ReportStepProgressRequest stepRequest;
            switch (runMode) {
                case MAIN_RUN:
                    stepRequest = new ReportStepProgressRequest()
                            .setJobExecutionStep(step)
                            .setProgress(progress)
                            .setStarted(started)
                            .setState(state);
                    break;
                case POST_RUN:
                    // POST_RUN sends only the step and progress, dropping state and start time.
                    stepRequest = new ReportStepProgressRequest()
                            .setJobExecutionStep(step).setProgress(progress);
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported run mode: " + runMode);
            }
            jobExecutionStepService.reportStepProgress(stepRequest);
        } catch (Throwable t) {
            alerter.error(t);
        }
        if (progress != null) {
            // The calculator gets the scaled value, keyed by step id.
            progressCalculator.reportJobObjectProgress(step.getId(), progress);
        }
        if (state != null && runMode == RUN_MODE.MAIN_RUN) {
            jobRunStatistics.reportJobObjectState(step.getId(), state);
        }
        // Runs outside the try, so a failure while saving data copy info reaches the caller.
        if (Boolean.TRUE.equals(writeDataCopyInfo) && runMode == RUN_MODE.MAIN_RUN) {
            saveDataCopyInfo(step);
        }
    }

    private void saveDataCopyInfo(JobExecutionStep jobExecutionStep) {
        // Sends a snapshot of the step's copy speed, totals, last-retry totals, duration and
        // bandwidth limit taken from the shared run statistics.
        StepRuntimeInfo stepRuntimeInfo = this.jobRunStatistics.getStepRuntimeInfo(jobExecutionStep.getId());
        ReportStepDataCopyProgressRequest request = new ReportStepDataCopyProgressRequest()
                .setJobExecutionStep(jobExecutionStep)
                .setSpeed(stepRuntimeInfo.getCurrentSpeed())
                .setDataTransferredUncompressed(stepRuntimeInfo.getTotalDataCopiedUncompressed())
                .setDataTransferred(stepRuntimeInfo.getTotalDataCopied())
                .setDataTransferredUncompressedLastRetry(stepRuntimeInfo.getTotalDataCopiedUncompressedLastRetry())
                .setDataTransferredLastRetry(stepRuntimeInfo.getTotalDataCopiedLastRetry())
                .setDuration(stepRuntimeInfo.getCurrentDataCopyDuration())
                .setBandwidthLimit(stepRuntimeInfo.getBandwidthLimit());
        jobExecutionStepService.reportStepDataCopyProgress(request);
    }

    private JobExecutionStep getJobExecutionStep(Long jobExecutionStepId) {
        JobExecutionStep jobExecutionStep;
        try {
            // Any load failure is logged and turned into null instead of being thrown.
            jobExecutionStep = gr.get(JobExecutionStep.class, jobExecutionStepId);
        } catch (Exception e) {
            alerter.error(e);
            jobExecutionStep = null;
        }
        return jobExecutionStep;
    }

    /**
     * Stops the progress listeners of the registered runners and wakes up the sleeping ones.
     * Only applies in main run.
     */
    @Override
    public void stop(JobRunTask.STOP_TYPE stopType, Collection<String> sourceVids) {
        // In POST_RUN the call does nothing, not even waking runners.
        if (this.runMode != RUN_MODE.MAIN_RUN) {
            return;
        }
        // Held during the whole pass so no runner can be registered or cleared while the map is
        // walked.
        synchronized (LOCK) {
            Collection<RealtimeReplicationJoRunnerInfo> runners = this.runnerInfo.values();

            for (RealtimeReplicationJoRunnerInfo runnerInfo : runners) {
                // An empty collection means the pass covers every registered runner.
                if (!sourceVids.isEmpty()) {
                    String sourceVid = runnerInfo.getStepMetadata().getSrcInfo().getVid();
                    if (sourceVids.contains(sourceVid)) {//skip this runner when its source vid is in the given collection
                        continue;
                    }
                }
                ProgressListener currentProgressListener = runnerInfo.getCurrentProgressListener();
                if (currentProgressListener != null) {
                    currentProgressListener.stop();
                }
                // notifyAll requires holding the sleep lock's monitor; it wakes runner threads
                // waiting on that lock so they can notice the stop.
                synchronized (runnerInfo.getSleepLock()) {
                    runnerInfo.getSleepLock().notifyAll();
                }

            }
        }
    }

    /**
     * check of monitoring was stopped via jobRunContext or ending of current schedule
     */
    private boolean isStopped(JobRunContext context) {
        boolean isStopped;
        switch (this.runMode) {
            case MAIN_RUN:
                // MAIN_RUN counts as stopped on an explicit stop or once the current time is
                // outside the schedule window.
                isStopped = context.isStopped() || !context.isScheduleEndTimeInLimits();
                break;
            case POST_RUN:
                // POST_RUN always runs to completion.
                isStopped = false;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported run mode: " + this.runMode);
        }
        return isStopped;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // Fixed weight, independent of the context or the number of objects.
        return 100;
    }


}
