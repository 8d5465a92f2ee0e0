/*
 * Runs one execution step per source object of a job, each on its own thread, then polls until
 * every thread has finished while pushing job progress and live data copy statistics. execute
 * splits parent objects that have children from the rest. runJobExecutionSteps then starts runner
 * threads for ordinary objects first and parent objects second. Each thread drives
 * runJobExecutionStepActions through the strategy's main, cleanup and post actions, with retries.
 * The runner map, the thread manager and runMode are shared between the calling thread and the
 * runner threads, so run or postRun must set the mode before anything starts, and LOCK guards the
 * map and runner registration.
 */
package com.company.product.services.job.run.processing.action.job.runExecutionSteps;

import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.call.ReportStepDataCopyProgressRequest;
import com.company.product.services.job.executionStep.call.ReportStepProgressRequest;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.events.JobExecutionStoppingEvent;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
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
import com.company.product.services.job.run.processing.action.job.runExecutionSteps.call.GetTotalWorkflowWeightResponse;
import com.company.product.services.job.run.processing.action.job.runExecutionSteps.progress.ProgressCalculator;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.DataCopyAction;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobObjectStopListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.processing.JobObjectActionFailedEvent;
import com.company.product.services.job.run.processing.action.jobObject.events.processing.JobObjectProcessingFailedEvent;
import com.company.product.services.job.run.processing.action.jobObject.events.processing.JobObjectProcessingSkippedEvent;
import com.company.product.services.job.run.processing.action.jobObject.events.processing.JobObjectProcessingStartedEvent;
import com.company.product.services.job.run.processing.action.jobObject.events.processing.JobObjectProcessingStoppedEvent;
import com.company.product.services.job.run.processing.action.jobObject.events.processing.JobObjectProcessingSucceededEvent;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RunnerThreadManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, so the per-run fields below (runner map,
 * mode, statistics and listeners) belong to one job run at a time.
 */
@Component(RunExecutionSteps.BEAN_NAME)
@Scope("prototype")
public class RunExecutionSteps extends AbstractJobAction implements RunExecutionStepsAction {

    public static final String BEAN_NAME = "RunExecutionSteps";

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private RunAsService runAsService;
    @Autowired
    private JobExecutionStepService jobExecutionStepService;
    @Autowired
    private EventRenderingService eventRenderingService;
    @Autowired
    private TransporterService transporterService;

    /**
     * Guards runnerInfo and the registration of runners in runnerThreadManager. stop, post, both
     * registration blocks, the lookup in runJobExecutionStepActions and both clears all take it,
     * so the map is never read while another thread is changing it.
     */
    private final Object LOCK = new Object();

    /**
     * Maps a source object vid to the runner record of its thread. An entry is put before its
     * thread starts, and the map is cleared at the start of execute and again after all runners
     * finish.
     */
    private final Map<String, JoRunnerInfo> runnerInfo = new HashMap<>(20);

    private enum RUN_MODE {
        MAIN_RUN,
        POST_RUN
    }

    /**
     * Set by run or postRun before execute. In POST_RUN, stop requests are ignored, both isStopped
     * checks answer false, and step reports carry only progress.
     */
    private RUN_MODE runMode = RUN_MODE.MAIN_RUN;

    /**
     * These three are replaced on every execute and are then read from runner threads through
     * reportStepProgress, as well as by the polling loop.
     */
    private JobRunStatistics jobRunStatistics;

    private ProgressListener progressListener;
    private ProgressCalculator progressCalculator;

    /**
     * Counts live runner threads, a child counted under its parent's vid. The polling loop in
     * runJobExecutionSteps ends once getRunner returns zero.
     */
    private final RunnerThreadManager runnerThreadManager = new RunnerThreadManager();

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        // The mode is set before execute because every helper, down to reportStepProgress and
        // isStopped, branches on it.
        runMode = RUN_MODE.MAIN_RUN;
        return execute(request);
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        runMode = RUN_MODE.POST_RUN;
        return execute(request);
    }

    private RunJobActionResponse execute(RunJobActionRequest request) {
        JobRunContext jobRunContext = request.getContext();
        ExecutionStepState executionSteps = jobRunContext.getActionState(ExecutionStepState.class);

        Map<String, ExecutionStepMetadata> jobObjectToStep = executionSteps.getJobObjectToStep();
        Job job = jobRunContext.getJob();
        // The strategy is found under a key built by createKey from the job type and hv type.
        JobObjectRunStrategy jobObjectRunStrategy = request.getJobObjectStrategyMap()
            .get(createKey(job.getType(), job.getHvType()));

        // Clearing under LOCK drops any runner entries left by an earlier execute on this instance
        // before the new run registers its own.
        synchronized (LOCK) {
            runnerInfo.clear();
            runnerThreadManager.resetRunner();
        }
        jobRunStatistics = jobRunContext.getJobRunStatistics();
        progressListener = request.getJobRunListener().getProgressListener();
        // The calculator is created from the metadata of all source objects at this point, before
        // the parent entries are removed below.
        progressCalculator = new ProgressCalculator(jobObjectToStep.values());

        try {
            // GROUP CHILDREN
            Map<String, List<String>> parentSourceObjectMap = new HashMap<>();
            Map<String, ExecutionStepMetadata> parentSourceObjectToStep = new HashMap<>();

            // A source object that is a JobObject with at least one child is treated as a parent.
            // Its step moves to parentSourceObjectToStep and its children's vids are recorded
            // under its vid. For example, a parent P with children C1 and C2 yields P -> [vid(C1),
            // vid(C2)]. Objects without children stay in the ordinary map.
            for (String soVid : jobObjectToStep.keySet()) {
                SourceObject sourceObject = (SourceObject) InventoryUtils.get(gr, soVid);

                if (sourceObject instanceof JobObject) {
                    List<? extends SourceObject> childSos = jobService.getChildrenFromParentSourceObject(sourceObject);

                    if (childSos.size() > 0) {
                        parentSourceObjectToStep.put(soVid, jobObjectToStep.get(soVid));

                        List<String> childSoVids = new ArrayList<>();
                        for (SourceObject childSo : childSos){
                            childSoVids.add(InventoryTypeService.toVid(childSo));
                        }
                        parentSourceObjectMap.put(soVid, childSoVids);
                    }
                }
            }

            // Removing parents from the ordinary map keeps the first loop of runJobExecutionSteps
            // from starting them; the second loop starts them instead. The removal comes after the
            // scan so that the key set is not changed while it is being iterated.
            for (String soVid : parentSourceObjectToStep.keySet()) {
                jobObjectToStep.remove(soVid);
            }

            return runJobExecutionSteps(jobRunContext, jobObjectRunStrategy, jobObjectToStep, parentSourceObjectToStep, parentSourceObjectMap);
        } catch (Exception e) {
            alerter.error(e);
            return RunJobActionResponse.failed(e);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 100;
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 100;
    }

    /**
     * For example, hv type PHYSICAL gives a key ending in "_PHYSICAL". The strategy lookup in
     * execute only succeeds if the request's map uses the same form.
     */
    private static String createKey(Job.TYPE jobType, CommonConstants.HvType hvType) {
        return jobType.toString() + "_" + hvType.toString();
    }

    /**
     * Does nothing in POST_RUN. For each registered runner with an action in progress, both the
     * action and its current progress listener are stopped. When sourceVids is non-empty, runners
     * whose source vid is in it are skipped entirely. Every runner that is not skipped, including
     * one with no current action, has its sleep lock notified. That wakes a thread waiting between
     * retries instead of leaving it to wait out the whole retry interval.
     */
    @Override
    public void stop(JobRunTask.STOP_TYPE stopType, Collection<String> sourceVids) {
        if (runMode != RUN_MODE.MAIN_RUN) {
            return;
        }
        synchronized (LOCK) {
            Collection<JoRunnerInfo> runners = runnerInfo.values();
            for (JoRunnerInfo runnerInfo : runners) {
                JobObjectAction action = runnerInfo.getCurrentAction();
                if (action != null) {
                    if (!sourceVids.isEmpty()) {
                        String sourceVid = runnerInfo.getStepMetadata().getSrcInfo().getVid();
                        if (sourceVids.contains(sourceVid)) {
                            continue;
                        }
                    }
                    action.stop();

                    ProgressListener currentProgressListener = runnerInfo.getCurrentProgressListener();
                    if (currentProgressListener != null) {
                        currentProgressListener.stop();
                    }
                }
                synchronized (runnerInfo.getSleepLock()) {
                    runnerInfo.getSleepLock().notifyAll();
                }
            }
        }
    }

    @Override
    public void post(JobRunContext context, CommonConstants.JOB_MESSAGE message) {
        synchronized (LOCK) {
            Collection<JoRunnerInfo> runners = runnerInfo.values();
            for (JoRunnerInfo runnerInfo : runners) {
                JobObjectAction action = runnerInfo.getCurrentAction();
                if (action == null) {
                    continue;
                }
                action.post(runnerInfo.getJobObjectRunContext(), message);
            }
        }
    }

    /**
     * Reads the retry and locking settings once, starts a thread per ordinary object and then one
     * per parent object, and polls until the thread manager counts no runners. It returns
     * succeeded whenever it gets that far; per-object results are recorded on their execution
     * steps and in events.
     */
    private RunJobActionResponse runJobExecutionSteps(JobRunContext jobRunContext, JobObjectRunStrategy jobObjectRunStrategy, final Map<String, ExecutionStepMetadata> jobObjectToStep, final Map<String, ExecutionStepMetadata> parentToStep, final Map<String, List<String>> parentToChildren) throws SettingServiceException {
        alerter.l7info("services.jobrunner.job.action.run.execution.steps.start", runMode);

        Job job = jobRunContext.getJob();
        JobOptions jobOptions = job.getJobOptions();
        final Long jobExecutionId = jobRunContext.getJobExecutionId();
        final BasicAccountInfo accountInfo = jobRunContext.getAccountInfo();
        // The four values are used by position: retry count, retry interval in minutes, the source
        // lock flag, and the critical-error retry flag. A count or interval that is not an integer
        // throws NumberFormatException, which execute reports as a failed response.
        List<String> settings = settingsService.getValues("system.job.run.retry.count",
            "system.job.run.retry.interval", "system.job.run.lock.source.vm", "system.job.run.retry.critical.errors");
        final int maxRetryCount = Integer.parseInt(settings.get(0));
        final int retryIntervalMinutes = Integer.parseInt(settings.get(1));
        // Physical jobs always lock the source exclusively, whatever the setting says.
        final boolean lockSourceExclusively = Boolean.parseBoolean(settings.get(2)) || job.getHvType().equals(CommonConstants.HvType.PHYSICAL);
        final boolean skipSwap = jobOptions.getSkipSwapFilesPartitions() == JobOptions.SKIP_SWAP_FILES_PARTITIONS.ENABLED;
        final boolean skipUnusedBlocks = jobOptions.getSkipUnusedBlocks() == JobOptions.SKIP_UNUSED_BLOCKS.ENABLED;
        // A missing critical-error setting counts as false.
        final boolean retryCriticalErrors = settings.get(3) != null && Boolean.parseBoolean(settings.get(3));

        for (final String soVid : jobObjectToStep.keySet()) {
            // The stop check comes first in every pass, so no further thread is started once the
            // job is stopped or past its schedule end time.
            if (isStopped(jobRunContext)) {
                break;
            }

            final ExecutionStepMetadata stepMetadata = jobObjectToStep.get(soVid);
            // Steps planned as SKIP or FAIL get no thread. The step and its logical step run are
            // closed with the matching state, and the strategy is told the object was skipped. Any
            // other non-RUN type throws, which ends this method and reaches the catch in execute.
            if (ExecutionStepMetadata.RUN_TYPE.RUN != stepMetadata.getRunType()) {
                final JobExecutionStep.STATE newStepState;
                final LogicalStep.STATE logicalState;
                switch (stepMetadata.getRunType()) {
                    case SKIP:
                        newStepState = JobExecutionStep.STATE.SKIPPED;
                        logicalState = LogicalStep.STATE.SKIPPED;
                        break;
                    case FAIL:
                        newStepState = JobExecutionStep.STATE.FAILED;
                        logicalState = LogicalStep.STATE.FAILED;
                        break;
                    default:
                        throw new FeatureNotSupportedException("unsupported run type: " + stepMetadata.getRunType());
                }
                JobExecutionStep step = getJobExecutionStepWithLogicalSteps(stepMetadata.getExecutionStepId());
                reportStepProgress(step, newStepState, null, null, false);
                finishLogicalStepRun(logicalState, step);
                jobObjectRunStrategy.onProcessingSkipped(jobRunContext, soVid, stepMetadata.getSrcInfo(), newStepState);
                continue;
            }

            // find the parent this source object belongs to, if any
            String parentSoVid = null;
            // Looks for the parent whose child list contains this vid. If several match, the first
            // one met in HashMap order wins, and the labeled break stops the search there. An
            // object with no parent keeps null and registers as an ordinary runner.
            if(!parentToChildren.containsKey(soVid)) {
                findParent:
                for (String key : parentToChildren.keySet() ) {
                    if (parentToChildren.get(key).contains(soVid)) {
                        parentSoVid = key;
                        break findParent;
                    }
                }
            }
            final String finalParentSoVid = parentSoVid;

            // The body runs through RunAsService with the job's account info. It sets job info and
            // the log prefix on entry and resets both in finally, so they are cleared on every
            // path.
            Runnable runnable = () -> runAsService.runAsNoException(() -> {
                try {
                    alerter.setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
                    alerter.setLogPrefix(Options.prefixedBy(new Identifiable[]{job, stepMetadata.getSrcInfo()}));
                    alerter.l7info("services.jobrunner.job.action.jo.starting");
                    final JobExecutionStep step = gr.get(JobExecutionStep.class, stepMetadata.getExecutionStepId());
                    // Marks the step RUNNING, with the current time as its start, before any
                    // action runs.
                    reportStepProgress(step, JobExecutionStep.STATE.RUNNING, null, DatetimeUtils.getCurrentDatetime(), false);

                    runJobExecutionStepActions(soVid, jobObjectRunStrategy, jobRunContext);
                } catch (Throwable t) {
                    alerter.error(t);
                    try {
                        final JobExecutionStep step = gr.get(JobExecutionStep.class, stepMetadata.getExecutionStepId());
                        reportStepProgress(step, JobExecutionStep.STATE.FAILED);
                    } catch (Throwable t2) {
                        alerter.error(t2);
                    }
                    transporterService.cancelAllWaitingTransporterLoadRequests(jobRunContext.getJob(), CollectionUtils.arl(stepMetadata.getSrcInfo().getId()));
                } finally {
                    // The runner is removed under the same key it was added with: the parent vid
                    // for a child, no key otherwise. This runs on success and failure alike, so
                    // the count seen by the parent and by the polling loop drops once when the
                    // body ends.
                    if (finalParentSoVid != null) {
                        runnerThreadManager.removeRunner(finalParentSoVid);
                    } else {
                        runnerThreadManager.removeRunner();
                    }
                    alerter.resetLogPrefix();
                    alerter.setJobInfo(null);
                }
            }, accountInfo);

            alerter.l7info("services.jobrunner.job.action.jo.preparing", stepMetadata.getSrcInfo().getName());
            final Thread t;
            // The runner record carries the settings read above and the step metadata to the
            // thread, which reads them back through runnerInfo in runJobExecutionStepActions.
            final JoRunnerInfo jobRunnerInfo = new JoRunnerInfo()
                .setThread(t = new Thread(runnable))
                .setMaxRetryCount(maxRetryCount)
                .setRetryIntervalMinutes(retryIntervalMinutes)
                .setRetryCriticalErrors(retryCriticalErrors)
                .setLockSourceExclusively(lockSourceExclusively)
                .setSkipSwap(skipSwap)
                .setSkipUnusedBlocks(skipUnusedBlocks)
                .setHasDataCopy(jobObjectRunStrategy.hasDataCopy())
                .setStepMetadata(stepMetadata);
            // The thread name uses at most the first 30 characters of the job name and the first
            // 20 of the source object name.
            t.setName(Lang.get("services.jobrunner.job.action.jo.thread.name",
                StringUtils.left(job.getName(), 30), job.getId(), StringUtils.left(stepMetadata.getSrcInfo().getName(), 20)
            ));
            // The stop check, the map entry and the runner count are done together under LOCK, and
            // the thread starts only afterwards. The thread looks its JoRunnerInfo up in
            // runnerInfo, so starting it earlier could leave that lookup empty. If a stop has
            // arrived in the meantime, the loop ends and this thread is never started.
            synchronized (LOCK) {
                if (isStopped(jobRunContext)) {
                    break;
                }
                runnerInfo.put(soVid, jobRunnerInfo);
                // A child registers under its parent's vid, which is the same key the parent's
                // thread passes to waitForRunners before doing any work.
                if (finalParentSoVid != null) {
                    runnerThreadManager.addRunner(finalParentSoVid);
                } else {
                    runnerThreadManager.addRunner();
                }
            }
            t.start();
        }

        // PARENT RUNS
        for (final String soVid : parentToStep.keySet()) {
            // Parent threads are created only after the first loop, so every child that was
            // started is already registered before any parent thread can wait on it.
            if (isStopped(jobRunContext)) {
                break;
            }

            final ExecutionStepMetadata stepMetadata = parentToStep.get(soVid);
            // SKIP and FAIL are handled as for ordinary objects, except that the step is loaded
            // without its logical steps and no logical step run is closed.
            if (ExecutionStepMetadata.RUN_TYPE.RUN != stepMetadata.getRunType()) {
                final JobExecutionStep.STATE newStepState;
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
                reportStepProgress(step, newStepState);
                jobObjectRunStrategy.onProcessingSkipped(jobRunContext, soVid, stepMetadata.getSrcInfo(), newStepState);
                continue;
            }

            Runnable runnable = () -> runAsService.runAsNoException(() -> {
                try {
                    // waitForRunners with this parent's vid comes before the RUNNING report, so
                    // the parent step is marked running only after that call returns.
                    runnerThreadManager.waitForRunners(soVid);

                    alerter.setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
                    alerter.setLogPrefix(Options.prefixedBy(new Identifiable[]{job, stepMetadata.getSrcInfo()}));
                    alerter.l7info("services.jobrunner.job.action.jo.starting");
                    final JobExecutionStep step = gr.get(JobExecutionStep.class, stepMetadata.getExecutionStepId());
                    reportStepProgress(step, JobExecutionStep.STATE.RUNNING, null, DatetimeUtils.getCurrentDatetime(), false);

                    runJobExecutionStepActions(soVid, jobObjectRunStrategy, jobRunContext);
                } catch (Throwable t) {
                    alerter.error(t);
                    final JobExecutionStep step = gr.get(JobExecutionStep.class, stepMetadata.getExecutionStepId());
                    reportStepProgress(step, JobExecutionStep.STATE.FAILED);
                } finally {
                    // Parents are registered without a key in the second loop, so they are removed
                    // without one.
                    runnerThreadManager.removeRunner();
                    alerter.resetLogPrefix();
                    alerter.setJobInfo(null);
                }
            }, accountInfo);

            alerter.l7info("services.jobrunner.job.action.jo.preparing", stepMetadata.getSrcInfo().getName());
            final Thread t;
            // Unlike the record for ordinary runners, no data copy flag is set here.
            final JoRunnerInfo jobRunnerInfo = new JoRunnerInfo()
                .setThread(t = new Thread(runnable))
                .setMaxRetryCount(maxRetryCount)
                .setRetryIntervalMinutes(retryIntervalMinutes)
                .setRetryCriticalErrors(retryCriticalErrors)
                .setLockSourceExclusively(lockSourceExclusively)
                .setSkipSwap(skipSwap)
                .setSkipUnusedBlocks(skipUnusedBlocks)
                .setStepMetadata(stepMetadata);
            t.setName(Lang.get("services.jobrunner.job.action.jo.thread.name",
                StringUtils.left(job.getName(), 30), job.getId(), StringUtils.left(stepMetadata.getSrcInfo().getName(), 20)
            ));
            synchronized (LOCK) {
                if (isStopped(jobRunContext)) {
                    break;
                }
                runnerInfo.put(soVid, jobRunnerInfo);
                runnerThreadManager.addRunner();
            }
            t.start();
        }

        // STATS
        int sleptWithoutDumpingStats = 0;
        // Both counters hold the milliseconds slept since the last progress report and since the
        // last live data copy report.
        int sleptWithoutReportDataCopy = 0;
        // The progress report interval is 500 ms when exactly one runner is left and 5000 ms
        // otherwise.
        int dumpStatsRate = runnerThreadManager.getRunner() == 1 ? 500 : 5000;
        while (true) {

            // Once the schedule end time is passed during a main run, a stopping event is raised
            // and all runners are stopped. The guard on isStopped keeps this from firing again
            // once the context reports stopped.
            if (!jobRunContext.isStopped() && runMode == RUN_MODE.MAIN_RUN && !jobRunContext.isScheduleEndTimeInLimits()) {
                JobTypeDescriptor descriptor = eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());
                alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionStoppingEvent(jobRunContext.getJob(), Lang.get("services.jobrunner.job.run.schedule"), descriptor));
                runStopSequenceForAllVms(jobRunContext, JobRunTask.STOP_REASON.JOB_SCHEDULE_LIMIT);
            }

            // This is the normal exit, taken when no runner is counted. If no runners were started
            // at all, the loop ends on its first pass.
            if (runnerThreadManager.getRunner() == 0) {
                break;
            }
            // poll more often while stopping or when a single runner is left
            final int sleepTime = jobRunContext.isStopped() || runnerThreadManager.getRunner() == 1 ? 500 : 1000;
            // Progress is pushed once the slept time reaches the interval. For example, with three
            // runners each sleep is 1000 ms and the interval 5000 ms, so the calculator is updated
            // after the fifth sleep. With one runner both are 500 ms, so it reports on nearly
            // every pass. The interval is recomputed after each report as runners finish.
            if (sleptWithoutDumpingStats >= dumpStatsRate) {
                sleptWithoutDumpingStats = 0;
                progressCalculator.update(dumpStatsRate);
                progressListener.report(progressCalculator.getProgress());

                dumpStatsRate = runnerThreadManager.getRunner() == 1 ? 500 : 5000;
            }
            // During main runs, live data copy statistics are reported after at least 15000 ms of
            // sleep, for example fifteen sleeps of 1000 ms or thirty of 500 ms.
            if (runMode == RUN_MODE.MAIN_RUN && sleptWithoutReportDataCopy >= 15000) {
                sleptWithoutReportDataCopy = 0;
                jobRunStatistics.reportNextLiveJobDataCopy();
            }
            try {
                Thread.sleep(sleepTime);
                sleptWithoutDumpingStats += sleepTime;
                sleptWithoutReportDataCopy += sleepTime;
            } catch (InterruptedException ie) {
                break;
            }
        }
        // Clearing under LOCK leaves stop and post nothing to act on once the run is over.
        synchronized (LOCK) {
            runnerInfo.clear();
            runnerThreadManager.resetRunner();
        }

        return RunJobActionResponse.succeeded();
    }

    /**
     * Runs on a runner thread for one source object. It builds the object's run context and
     * collects the action weights. It then repeats an attempt (the main actions followed by their
     * cleanups) until an attempt ends without a retry, runs every post action once, and settles
     * the step's final state. Progress within the step grows by each action's span and is reset to
     * 0 on each retry.
     */
    private void runJobExecutionStepActions(String sourceObjectVid, JobObjectRunStrategy jobObjectRunStrategy, JobRunContext jobRunContext) throws JobRunnerException {
        SourceObject sourceObject = (SourceObject) InventoryUtils.get(gr, sourceObjectVid);
        // A source object that can no longer be found throws; the runner thread's catch turns this
        // into a FAILED step.
        if (sourceObject == null) {
            alerter.l7error("services.jobrunner.job.action.jo.missing.source", sourceObjectVid);
            throw new JobRunnerException(Lang.get("services.jobrunner.job.action.jo.missing.source.exception", sourceObjectVid));
        }
        Job job = gr.reattach(sourceObject.getJob());
        JobObjectRunStrategy.ACTION_TYPE targetActionType = JobObjectRunStrategy.ACTION_TYPE.RUN;
        GetJobObjectActionsResponse getJobObjectActionsResponse = jobObjectRunStrategy.getJobObjectActions(targetActionType, sourceObject, jobRunContext);

        final JoRunnerInfo currentRunnerInfo;
        // The record is looked up under LOCK by the source object's vid; it was put into the map
        // before this thread started.
        synchronized (LOCK) {
            currentRunnerInfo = runnerInfo.get(InventoryTypeService.toVid(sourceObject));
        }
        final ExecutionStepMetadata stepMetadata = currentRunnerInfo.getStepMetadata();
        final SourceObjectInfo sourceObjectInfo = stepMetadata.getSrcInfo();
        final JobExecutionStep jobExecutionStep = getJobExecutionStepWithLogicalSteps(stepMetadata.getExecutionStepId());
        // A null step, which happens when loading failed, counts as having no logical steps.
        final boolean hasLogicalStepRun = jobExecutionStep != null && jobExecutionStep.hasLogicalSteps();

        final JobObjectRunContext jobObjectRunContext = new JobObjectRunContext(jobRunContext, sourceObject, sourceObjectInfo,
            currentRunnerInfo.isLockSourceExclusively(),
            currentRunnerInfo.isSkipSwap(), currentRunnerInfo.getMaxRetryCount(),
            jobExecutionStep, stepMetadata.getPriority(),
            currentRunnerInfo.isSkipUnusedBlocks()
        );
        // The object context is stored on the runner record so that post and
        // createJobObjectRunActionRequest can reach it.
        currentRunnerInfo.setJobObjectRunContext(jobObjectRunContext);

        // runCount is the number of the current attempt, starting at 1. It grows after each retry
        // wait unless the last result was WAITING.
        int runCount = 1;
        // For example, an interval setting of 5 gives 300000 ms.
        final long retryInMs = TimeUnit.MINUTES.toMillis(currentRunnerInfo.getRetryIntervalMinutes());
        JobObjectRunStrategy.ACTION_RESULT lastResult;
        boolean canContinueJoActionWorkflow = true;

        final List<? extends SupportsMainJoRun> mainRunActions = getJobObjectActionsResponse.getMainRunActions();
        final List<? extends SupportsPostJoRun> postRunActions = getJobObjectActionsResponse.getPostRunActions();
        // These are the main actions that also support cleanup. They are used only for the
        // progress weights and the workflow dump; the cleanups actually run are picked per attempt
        // below.
        final List<? extends SupportsCleanupJoRun> cleanupRunActions = detectCleanupRunActions(mainRunActions);

        // Keyed by the action's simple class name, so a second failure of the same class replaces
        // the first reason. The map is cleared before each retry, so only the last attempt's
        // failures and any post-run failures reach the final state.
        final Map<String, String> failedActions = new HashMap<>(2);

        // Until an action runs, the result is the strategy's default, so an empty main list
        // settles the object with that result.
        lastResult = getJobObjectActionsResponse.getDefaultActionResult();
        EventConstants.ACTIVITY activity = getJobObjectActionsResponse.getDefaultActivity();

        final DateTime runStartTime = DatetimeUtils.getCurrentDatetime();
        final JobObjectStopListenerImpl jsl = createJobStopListener(jobObjectRunContext);
        JobTypeDescriptor descriptor = eventRenderingService.describe(activity, job.getHvType(), sourceObject.getSourceVid());
        alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobObjectProcessingStartedEvent(job, sourceObjectInfo, descriptor, jobRunContext.getJobExecutionId()));


        int progress = 0;
        // Weights are collected once, before any action runs; the response is then asked for each
        // action's progress span.
        final GetTotalWorkflowWeightResponse weightHolder = getTotalWorkflowWeight(mainRunActions, cleanupRunActions, postRunActions, jobRunContext, jobObjectRunContext);
        printWorkflow(mainRunActions, cleanupRunActions, postRunActions, weightHolder);

        // AUTO-REPORT JOB PROGRESS
        reportStepProgress(jobExecutionStep, progress, false);

        // Each pass is one attempt. It starts with an empty cleanup list and runs the main actions
        // again from the first one.
        while (canContinueJoActionWorkflow) {
            List<SupportsCleanupJoRun> actionsThatNeedCleanup = new ArrayList<>();
            boolean willRetry = false;
            boolean isSuccess = true;
            boolean firstAction = true;

            loop_run_main:
            for (int mainRunCounter = 0; mainRunCounter < mainRunActions.size(); ) {
                final SupportsMainJoRun jobObjectAction = mainRunActions.get(mainRunCounter);

                // The INIT logical step is started before the first main action of every attempt,
                // not only the first attempt.
                if (firstAction && hasLogicalStepRun) {
                    startLogicalStep(LogicalStep.STEP.INIT, jobExecutionStep);
                    firstAction = false;
                }

                // DO ACTION
                synchronized (LOCK) {
                    // Checking for a stop and attaching the stop listener both happen under LOCK,
                    // so stop() cannot walk the runners in between. A stop ends the attempt as
                    // STOPPED with no retry.
                    if (isStopped(jobObjectRunContext)) {
                        lastResult = JobObjectRunStrategy.ACTION_RESULT.STOPPED;
                        willRetry = false;
                        break loop_run_main;
                    }
                    ((JobObjectAction) jobObjectAction).setStopListener(jsl);
                }
                // maxProgress is where this action's span ends. For example, at progress 2000 with
                // a span of 3000 the action reports within 2000 to 5000, which printWorkflow shows
                // as 30.0%.
                final int maxProgress = progress + weightHolder.getProgressSpanMainRun(jobObjectAction);

                startLogicalStep(jobObjectAction.getStartLogicalStep(), jobExecutionStep);
                RunJobObjectActionResponse response = invokeJobObjectAction(jobObjectAction, currentRunnerInfo, jobExecutionStep, progress, maxProgress);
                progress = maxProgress;
                if (jobObjectAction instanceof  DataCopyAction) {
                    activity = ((JobObjectAction) jobObjectAction).getActivityType();
                }
                if (activity == null || EventConstants.ACTIVITY.NONE.equals(activity)) {
                    activity = ((JobObjectAction) jobObjectAction).getActivityType();
                }
                lastResult = response.getResult();
                LogicalStep.STATE finalLogicalState;
                // DO ACTION DONE
                switch (lastResult) {
                    case OK:
                        // An OK action whose cleanup mode is AFTER_SUCCESSFUL_EXECUTION or ALWAYS
                        // queues its cleanup; other modes queue nothing.
                        if (jobObjectAction instanceof SupportsCleanupJoRun) {
                            switch (((SupportsCleanupJoRun) jobObjectAction).getCleanupMode()) {
                                case AFTER_SUCCESSFUL_EXECUTION:
                                case ALWAYS:
                                    actionsThatNeedCleanup.add((SupportsCleanupJoRun) jobObjectAction);
                                    break;
                            }
                        }
                        finalLogicalState = LogicalStep.STATE.SUCCEEDED;
                        break;
                    case FAILED:
                        isSuccess = false;
                        // A failure is retried when the action says it can be, or when critical
                        // errors are retried too, and only while runCount is at most the maximum.
                        // With a maximum of 3, failures on attempts 1 to 3 retry and a failure on
                        // attempt 4 ends the workflow, so there are at most four attempts.
                        if (response.getCanRetry() || currentRunnerInfo.isRetryCriticalErrors()) {
                            if (runCount <= currentRunnerInfo.getMaxRetryCount()) {
                                willRetry = true;
                            } else {
                                canContinueJoActionWorkflow = false;
                            }
                        } else {
                            canContinueJoActionWorkflow = false;
                        }
                        // Every failure is recorded and raises a warning event, whether or not it
                        // is retried. A retried failure also raises a failed event marked as
                        // retrying, carrying the wait in milliseconds.
                        final String actionName = CommonUtils.resolveClass(jobObjectAction).getSimpleName();
                        failedActions.put(actionName, response.getReason());
                        notifyActionFailure(job, sourceObjectInfo, descriptor, actionName, response, jobRunContext.getJobExecutionId());

                        if (willRetry) {
                            int secondSpent = Seconds.secondsBetween(runStartTime, DatetimeUtils.getCurrentDatetime()).getSeconds();
                            alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobObjectProcessingFailedEvent(job, sourceObjectInfo, wrapReason(actionName, response.getReason()), secondSpent, true, retryInMs, descriptor, jobRunContext.getJobExecutionId()));
                        }
                        finalLogicalState = LogicalStep.STATE.FAILED;
                        break;
                    case WAITING:
                        // A null answer from the strategy counts as no retry. A retried WAITING
                        // result does not count as an attempt.
                        if (Boolean.TRUE.equals(jobObjectRunStrategy.shouldRetryOnWaitingResponse(jobObjectRunContext))) {
                            willRetry = true;
                        }
                        // The finish logical step is left in RUNNING for a WAITING result.
                        finalLogicalState = LogicalStep.STATE.RUNNING;
                        break;
                    case STOPPED:
                        isSuccess = false;
                        finalLogicalState = LogicalStep.STATE.STOPPED;
                        break;
                    case SKIPPED:
                    // SKIP_RUN marks the logical step as succeeded, but because it is neither OK
                    // nor SKIPPED it still ends the main actions below.
                    case SKIP_RUN:
                        finalLogicalState = LogicalStep.STATE.SUCCEEDED;
                        break;
                    default:
                        throw new FeatureNotSupportedException("unknown action result type: " + lastResult);
                }
                finishLogicalStep(jobObjectAction.getFinishLogicalStep(), finalLogicalState, jobExecutionStep);

                // OK and SKIPPED go on with the next main action
                if (lastResult == JobObjectRunStrategy.ACTION_RESULT.OK ||
                    lastResult == JobObjectRunStrategy.ACTION_RESULT.SKIPPED) {
                    ++mainRunCounter;
                } else {
                    // fill actionsThatNeedCleanup if needed
                    for (int i = mainRunCounter; i < mainRunActions.size(); ++i) {
                        // From the action that ended the attempt onward, that action included,
                        // only ALWAYS cleanups are queued, since none of these actions succeeded
                        // in this attempt.
                        SupportsMainJoRun action = mainRunActions.get(i);
                        if (action instanceof SupportsCleanupJoRun
                            && ((SupportsCleanupJoRun) action).getCleanupMode() == SupportsCleanupJoRun.MODE.ALWAYS) {
                            actionsThatNeedCleanup.add((SupportsCleanupJoRun) action);
                        }
                    }
                    // go to cleanup
                    break;
                }
            } // for each action

            // Cleanups run in reverse queue order. For example, if A and B succeeded and C failed
            // with mode ALWAYS, the list A, B, C runs as C, B, A. isSuccess tells each cleanup
            // whether the attempt hit FAILED or STOPPED. Cleanup results never cause a retry;
            // their failures are only recorded.
            for (int i = actionsThatNeedCleanup.size() - 1; i >= 0; --i) {
                final SupportsCleanupJoRun jobObjectAction = actionsThatNeedCleanup.get(i);
                if (activity == null || EventConstants.ACTIVITY.NONE.equals(activity)) {
                    activity = ((JobObjectAction) jobObjectAction).getActivityType();
                }
                final int maxProgress = progress + weightHolder.getProgressSpanCleanupRun(jobObjectAction);
                RunJobObjectActionResponse response = invokeJobObjectCleanupAction(jobObjectAction, currentRunnerInfo, jobExecutionStep, progress, maxProgress, isSuccess);
                progress = maxProgress;

                switch (response.getResult()) {
                    case OK:
                        break;
                    case FAILED:
                        final String actionName = CommonUtils.resolveClass(jobObjectAction).getSimpleName();
                        failedActions.put(actionName, response.getReason());
                        notifyActionFailure(job, sourceObjectInfo, descriptor, actionName, response, jobRunContext.getJobExecutionId());
                        break;
                    case WAITING:
                        break;

                }
            }

            // retry
            if (willRetry) {
                // A stop seen before the wait ends the workflow as STOPPED without waiting.
                if (isStopped(jobObjectRunContext)) {
                    lastResult = JobObjectRunStrategy.ACTION_RESULT.STOPPED;
                    canContinueJoActionWorkflow = false;
                    break;
                }
                // Clearing failures here means a later successful attempt ends with no failure
                // reasons. Progress restarts at 0, and the step shows WAITING during the wait.
                failedActions.clear();
                progress = 0;
                reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.WAITING, progress, null, false);
                alerter.l7info("services.jobrunner.job.action.jo.sleep", retryInMs / 1000, runCount, currentRunnerInfo.getMaxRetryCount());

                final DateTime sleepStart = DatetimeUtils.getCurrentDatetime();
                try {
                    // The wait is on the runner's own sleep lock, which stop() notifies, so a stop
                    // cuts the wait short.
                    synchronized (currentRunnerInfo.getSleepLock()) {
                        // a waiting result retries almost at once, otherwise wait for the full retry interval
                        if (lastResult == JobObjectRunStrategy.ACTION_RESULT.WAITING) {
                            currentRunnerInfo.getSleepLock().wait(1);
                        } else {
                            currentRunnerInfo.getSleepLock().wait(retryInMs);
                        }
                    }

                } catch (InterruptedException e) {
                    // An interrupt ends the workflow as STOPPED, but the bookkeeping for this pass
                    // still runs.
                    lastResult = JobObjectRunStrategy.ACTION_RESULT.STOPPED;
                    canContinueJoActionWorkflow = false;
                }
                final DateTime sleepEnd = DatetimeUtils.getCurrentDatetime();
                // The time spent waiting is logged as its own MAIN_RUN entry with result OK.
                JobObjectProcessingLogEntry statistics = new JobObjectProcessingLogEntry(
                    Lang.get("services.jobrunner.job.action.jo.sleep.step"), JobObjectProcessingLogEntry.TYPE.MAIN_RUN, JobObjectRunStrategy.ACTION_RESULT.OK, Seconds.secondsBetween(sleepStart, sleepEnd).getSeconds());
                currentRunnerInfo.reportProcessingLogEntry(statistics);
                progress = 0;
                // The step goes back to RUNNING at 0, and live data copy info is saved as the new
                // attempt begins.
                reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.RUNNING, progress, null, true);
                if (lastResult != JobObjectRunStrategy.ACTION_RESULT.WAITING) {
                    ++runCount;
                    jobObjectRunContext.increaseRetryCount();
                }
            } else {
                canContinueJoActionWorkflow = false;
            }
        } // while canContinueWorkflow

        // POST RUN
        for (final SupportsPostJoRun jobObjectAction : postRunActions) {
            ((JobObjectAction) jobObjectAction).setStopListener(jsl);
            // Post actions run once after the main workflow, whatever its result, including after
            // a stop. Their failures are recorded, but they never retry.
            if (activity == null || EventConstants.ACTIVITY.NONE.equals(activity)) {
                activity = ((JobObjectAction) jobObjectAction).getActivityType();
            }
            int maxProgress = progress + weightHolder.getProgressSpanPostRun(jobObjectAction);
            RunJobObjectActionResponse response = invokeJobObjectPostAction(jobObjectAction, currentRunnerInfo, jobExecutionStep, progress, maxProgress);
            progress = maxProgress;

            switch (response.getResult()) {
                case OK:
                    break;
                case FAILED:
                    final String actionName = CommonUtils.resolveClass(jobObjectAction).getSimpleName();
                    failedActions.put(actionName, response.getReason());
                    notifyActionFailure(job, sourceObjectInfo, descriptor, actionName, response, jobRunContext.getJobExecutionId());
                    break;
                case WAITING:
                    break;
            }
        }

        printWorkflowResults(currentRunnerInfo.getProcessingLogEntries());
        // The final state is settled after the post actions so that their failures count toward
        // it.
        declareJobObjectState(job, sourceObjectInfo, jobExecutionStep, failedActions, lastResult, descriptor, runStartTime);

        // write data copy info one last time
        if (runMode == RUN_MODE.MAIN_RUN && currentRunnerInfo.isHasDataCopy()) {
            saveDataCopyInfo(jobExecutionStep);
        }

        // The logical step run closes as SUCCEEDED only for OK and as STOPPED only for STOPPED.
        // Every other last result, including SKIPPED and WAITING, closes it as FAILED.
        if (hasLogicalStepRun) {
            final LogicalStep.STATE finishLogicalState;
            switch (lastResult) {
                case OK:
                    finishLogicalState = LogicalStep.STATE.SUCCEEDED;
                    break;
                case STOPPED:
                    finishLogicalState = LogicalStep.STATE.STOPPED;
                    break;
                default:
                    finishLogicalState = LogicalStep.STATE.FAILED;
            }

            finishLogicalStepRun(finishLogicalState, jobExecutionStep);
        }
    }

    /**
     * Recorded failures override the last result unless that result is SKIP_RUN. In that case the
     * reasons of all failed actions are wrapped and joined with ", " in HashMap key order. Every
     * branch reports progress 100 * 100, the full scale, which the logs show as 100.0 because they
     * divide by 100.
     */
    private void declareJobObjectState(Job job, SourceObjectInfo sourceObjectInfo, JobExecutionStep jobExecutionStep, Map<String, String> failedActions, JobObjectRunStrategy.ACTION_RESULT lastResult, JobTypeDescriptor descriptor, DateTime runStartTime) {
        final int secondSpent = Seconds.secondsBetween(runStartTime, DatetimeUtils.getCurrentDatetime()).getSeconds();
        String reason = "";

        // calculate state
        final JobObjectRunStrategy.ACTION_RESULT finalState;
        if (lastResult != JobObjectRunStrategy.ACTION_RESULT.SKIP_RUN && !failedActions.isEmpty()) {
            finalState = JobObjectRunStrategy.ACTION_RESULT.FAILED;
            for (final Iterator<String> iterator = failedActions.keySet().iterator(); iterator.hasNext(); ) {
                final String actionName = iterator.next();
                reason += wrapReason(actionName, failedActions.get(actionName));
                if (iterator.hasNext()) {
                    reason += ", ";
                }
            }
        } else {
            finalState = lastResult;
        }

        JobExecution jobExecution = jobExecutionStep.getJobExecution();
        // OK and SKIPPED both end as SUCCEEDED, and WAITING updates the step without raising an
        // event. An unknown result marks the step FAILED before throwing.
        switch (finalState) {
            case OK:
            case SKIPPED:
                alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobObjectProcessingSucceededEvent(job, sourceObjectInfo, secondSpent, descriptor, jobExecution.getId()));
                reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.SUCCEEDED, 100 * 100, null, false);
                break;
            case FAILED:
                alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobObjectProcessingFailedEvent(job, sourceObjectInfo, reason, secondSpent, false, 0, descriptor, jobExecution.getId()));
                reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.FAILED, 100 * 100, null, false);
                break;
            case WAITING:
                reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.WAITING, 100 * 100, null, false);
                break;
            case STOPPED:
                alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobObjectProcessingStoppedEvent(job, sourceObjectInfo, secondSpent, descriptor, jobExecution.getId()));
                reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.STOPPED, 100 * 100, null, false);
                break;
            case SKIP_RUN:
                alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobObjectProcessingSkippedEvent(job, sourceObjectInfo, secondSpent, descriptor, jobExecution.getId()));
                reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.SKIPPED, 100 * 100, null, false);
                break;
            default:
                reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.FAILED, 100 * 100, null, false);
                throw new FeatureNotSupportedException("unknown response type");
        }
    }

    /**
     * Copies the current speed, the total and last-retry transfer amounts, the duration and the
     * bandwidth limit kept for this step into a single report.
     */
    private void saveDataCopyInfo(JobExecutionStep jobExecutionStep) {
        final StepRuntimeInfo stepRuntimeInfo = jobRunStatistics.getStepRuntimeInfo(jobExecutionStep.getId());
        final ReportStepDataCopyProgressRequest request = new ReportStepDataCopyProgressRequest()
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

    /**
     * Each action is asked for its main-run, cleanup or post-run weight with the object context,
     * and the weights are summed. An action that is both main and cleanup contributes both
     * weights. For example, a main action of 30 that also cleans up with 10, plus one post action
     * of 60, gives a total of 100.
     */
    private GetTotalWorkflowWeightResponse getTotalWorkflowWeight(final List<? extends SupportsMainJoRun> mainRunActions, final List<? extends SupportsCleanupJoRun> cleanupRunActions, final List<? extends SupportsPostJoRun> postRunActions, JobRunContext jobRunContext, JobObjectRunContext jobObjectRunContext) {
        int totalWeight = 0;
        final Map<SupportsMainJoRun, Integer> mainRunActionWeight = new HashMap<>(mainRunActions.size());
        final Map<SupportsCleanupJoRun, Integer> cleanupRunActionWeight = new HashMap<>(mainRunActions.size());
        final Map<SupportsPostJoRun, Integer> postRunActionWeight = new HashMap<>(postRunActions.size());

        // CALCULATE TOTAL
        for (SupportsMainJoRun action : mainRunActions) {
            final int weight = action.getRunWeight(jobObjectRunContext);
            mainRunActionWeight.put(action, weight);
            totalWeight += weight;
        }
        for (SupportsCleanupJoRun action : cleanupRunActions) {
            final int weight = action.getCleanupRunWeight(jobObjectRunContext);
            cleanupRunActionWeight.put(action, weight);
            totalWeight += weight;
        }
        for (SupportsPostJoRun action : postRunActions) {
            final int weight = action.getPostRunWeight(jobObjectRunContext);
            postRunActionWeight.put(action, weight);
            totalWeight += weight;
        }

        return new GetTotalWorkflowWeightResponse(totalWeight, mainRunActionWeight, cleanupRunActionWeight, postRunActionWeight);
    }

    /**
     * Reports a state only, with no progress, start time or data copy info.
     */
    private void reportStepProgress(JobExecutionStep step, JobExecutionStep.STATE state) {
        reportStepProgress(step, state, null, null, false);
    }

    /**
     * Reports progress only; the state in the request stays null.
     */
    private void reportStepProgress(JobExecutionStep step, Integer progress, boolean writeDataCopyInfo) {
        reportStepProgress(step, null, progress, null, writeDataCopyInfo);
    }

    /**
     * A null step is ignored. In POST_RUN only progress is sent, so any state or start time passed
     * by the caller is dropped. Storage errors are logged and swallowed so a failed report never
     * aborts the action. Progress still reaches the calculator; state reaches the statistics only
     * in MAIN_RUN; data copy info is saved only when requested and only in MAIN_RUN.
     */
    private void reportStepProgress(JobExecutionStep step, @N JobExecutionStep.STATE state, @N Integer progress, @N DateTime started, boolean writeDataCopyInfo) {
        if (step == null) {
            return;
        }
        // # PROCESSING DATABASE PART
        try {
            final ReportStepProgressRequest stepRequest;
            switch (runMode) {
                case MAIN_RUN:
                    stepRequest = new ReportStepProgressRequest().setJobExecutionStep(step).setProgress(progress).setStarted(started).setState(state);
                    break;
                case POST_RUN:
                    stepRequest = new ReportStepProgressRequest().setJobExecutionStep(step).setProgress(progress);
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported run mode: " + runMode);
            }
            jobExecutionStepService.reportStepProgress(stepRequest);
        } catch (Throwable t) {
            alerter.error(t);
        }
        if (progress != null) {
            progressCalculator.reportJobObjectProgress(step.getId(), progress);
        }

        // # REPORTING STATISTICS PART
        if (state != null && runMode == RUN_MODE.MAIN_RUN) {
            jobRunStatistics.reportJobObjectState(step.getId(), state);
        }
        if (Boolean.TRUE.equals(writeDataCopyInfo) && runMode == RUN_MODE.MAIN_RUN) {
            saveDataCopyInfo(step);
        }
    }

    /**
     * Returns the service's answer unchanged to the step state listener.
     */
    private boolean reportLogicalStepProgress(JobExecutionStep step, List<LogicalStepInfo> logicalStepsInfo) {
        return jobExecutionStepService.reportLogicalStep(step, logicalStepsInfo);
    }

    /**
     * Live data copy info is written only for data copy actions of runners flagged as having data
     * copy. The action is set as current while it runs so that stop and post can reach it. Its run
     * time is stored on the response and logged as a MAIN_RUN entry. The step is then reported at
     * maxProgress, so the next action starts from there even if this one reported less.
     */
    private RunJobObjectActionResponse invokeJobObjectAction(final SupportsMainJoRun action, JoRunnerInfo currentRunnerInfo, JobExecutionStep jobExecutionStep, Integer progress, Integer maxProgress) {
        boolean writeDataCopyInfo = action instanceof DataCopyAction && currentRunnerInfo.isHasDataCopy();
        final RunJobObjectActionRequest request = createJobObjectRunActionRequest(currentRunnerInfo, jobExecutionStep, progress, maxProgress, writeDataCopyInfo);
        final DateTime start = DatetimeUtils.getCurrentDatetime();
        final String targetName = CommonUtils.resolveClass(action).getSimpleName();

        // Progress is logged divided by 100, so 2500 logs as 25.0.
        alerter.l7info("services.jobrunner.job.action.jo.run", targetName, progress / 100f, maxProgress / 100f);
        currentRunnerInfo.setCurrentAction((JobObjectAction) action).setCurrentProgressListener(progressListener);
        final RunJobObjectActionResponse response = action.run(request);
        currentRunnerInfo.setCurrentAction(null).setCurrentProgressListener(progressListener);
        final DateTime end = DatetimeUtils.getCurrentDatetime();
        final int secondsSpent = Seconds.secondsBetween(start, end).getSeconds();
        response.setSecondsSpent(secondsSpent);

        alerter.l7info("services.jobrunner.job.action.jo.done", targetName, response.getResult(), secondsSpent, response.getReason() == null ? "" : Lang.get("common.reason", response.getReason()));
        // statistics
        JobObjectProcessingLogEntry statistics = new JobObjectProcessingLogEntry(targetName, JobObjectProcessingLogEntry.TYPE.MAIN_RUN, response.getResult(), secondsSpent);
        currentRunnerInfo.reportProcessingLogEntry(statistics);

        // AUTO-REPORT JOB PROGRESS
        reportStepProgress(jobExecutionStep, maxProgress, writeDataCopyInfo);
        return response;
    }

    /**
     * Follows the same timing, logging and progress steps as a main action, but calls postRun,
     * writes no data copy info, and logs a POST_RUN entry.
     */
    private RunJobObjectActionResponse invokeJobObjectPostAction(final SupportsPostJoRun action, JoRunnerInfo currentRunnerInfo, JobExecutionStep jobExecutionStep, int progress, int maxProgress) {
        final RunJobObjectActionRequest request = createJobObjectRunActionRequest(currentRunnerInfo, jobExecutionStep, progress, maxProgress, false);
        final DateTime start = DatetimeUtils.getCurrentDatetime();
        final String targetName = CommonUtils.resolveClass(action).getSimpleName();

        alerter.l7info("services.jobrunner.job.action.jo.post", targetName, progress / 100f, maxProgress / 100f);
        currentRunnerInfo.setCurrentAction((JobObjectAction) action).setCurrentProgressListener(progressListener);
        final RunJobObjectActionResponse response = action.postRun(request);
        currentRunnerInfo.setCurrentAction(null).setCurrentProgressListener(null);
        final DateTime end = DatetimeUtils.getCurrentDatetime();
        final int secondsSpent = Seconds.secondsBetween(start, end).getSeconds();
        response.setSecondsSpent(secondsSpent);

        alerter.l7info("services.jobrunner.job.action.jo.post.done", targetName, response.getResult(), secondsSpent, response.getReason() == null ? "" : Lang.get("common.reason", response.getReason()));
        // statistics
        JobObjectProcessingLogEntry statistics = new JobObjectProcessingLogEntry(targetName, JobObjectProcessingLogEntry.TYPE.POST_RUN, response.getResult(), secondsSpent);
        currentRunnerInfo.reportProcessingLogEntry(statistics);

        // AUTO-REPORT JOB PROGRESS
        reportStepProgress(jobExecutionStep, maxProgress, false);
        return response;
    }

    /**
     * Follows the same pattern, calling runCleanupAfterMainRun. The context's success flag is set
     * first so the cleanup can see whether the attempt failed or stopped.
     */
    private RunJobObjectActionResponse invokeJobObjectCleanupAction(final SupportsCleanupJoRun action, JoRunnerInfo currentRunnerInfo, JobExecutionStep jobExecutionStep, int progress, int maxProgress, boolean isSuccess) {
        final RunJobObjectActionRequest request = createJobObjectRunActionRequest(currentRunnerInfo, jobExecutionStep, progress, maxProgress, false);
        request.getContext().setSuccess(isSuccess);

        final DateTime start = DatetimeUtils.getCurrentDatetime();
        final String targetName = CommonUtils.resolveClass(action).getSimpleName();

        alerter.l7info("services.jobrunner.job.action.jo.cleanup", targetName, progress / 100f, maxProgress / 100f);
        currentRunnerInfo.setCurrentAction((JobObjectAction) action).setCurrentProgressListener(progressListener);
        final RunJobObjectActionResponse response = action.runCleanupAfterMainRun(request);
        currentRunnerInfo.setCurrentAction(null).setCurrentProgressListener(null);
        final DateTime end = DatetimeUtils.getCurrentDatetime();
        final int secondsSpent = Seconds.secondsBetween(start, end).getSeconds();
        response.setSecondsSpent(secondsSpent);

        alerter.l7info("services.jobrunner.job.action.jo.cleanup.done", targetName, response.getResult(), secondsSpent, response.getReason() == null ? "" : Lang.get("common.reason", response.getReason()));
        // statistics
        JobObjectProcessingLogEntry statistics = new JobObjectProcessingLogEntry(targetName, JobObjectProcessingLogEntry.TYPE.CLEANUP_RUN, response.getResult(), secondsSpent);
        currentRunnerInfo.reportProcessingLogEntry(statistics);

        // AUTO-REPORT JOB PROGRESS
        reportStepProgress(jobExecutionStep, maxProgress, false);
        return response;
    }


    /**
     * Marks the job context stopped with the given reason, then stops all runners (an empty vid
     * set excludes none), then cancels every waiting transporter load request for the job.
     */
    private void runStopSequenceForAllVms(JobRunContext jobRunContext, JobRunTask.STOP_REASON reason) {
        jobRunContext.setStopped(true, reason);
        stop(JobRunTask.STOP_TYPE.ALL, Collections.emptySet());
        transporterService.cancelAllWaitingTransporterLoadRequests(jobRunContext.getJob(), null);
    }

    /**
     * In MAIN_RUN a context counts as stopped when it is flagged as stopped or once its schedule
     * end time is no longer within limits. POST_RUN never counts as stopped.
     */
    private boolean isStopped(JobRunContext context) {
        final boolean isStopped;
        switch (runMode) {
            case MAIN_RUN:
                isStopped = context.isStopped() || !context.isScheduleEndTimeInLimits();
                break;
            case POST_RUN:
                isStopped = false;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported run mode: " + runMode);
        }
        return isStopped;
    }

    /**
     * Applies the same rule to one object, checking the schedule on the parent job context.
     */
    private boolean isStopped(JobObjectRunContext jobObjectRunContext) {
        final boolean isStopped;
        switch (runMode) {
            case MAIN_RUN:
                isStopped = jobObjectRunContext.isStopped() || !jobObjectRunContext.getParentContext().isScheduleEndTimeInLimits();
                break;
            case POST_RUN:
                isStopped = false;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported run mode: " + runMode);
        }
        return isStopped;
    }

    /**
     * In POST_RUN the listener is built without a context.
     */
    private JobObjectStopListenerImpl createJobStopListener(JobObjectRunContext jobObjectRunContext) {
        final JobObjectStopListenerImpl listener;
        switch (runMode) {
            case MAIN_RUN:
                listener = new JobObjectStopListenerImpl(jobObjectRunContext);
                break;
            case POST_RUN:
                listener = new JobObjectStopListenerImpl(null);
                break;
            default:
                throw new FeatureNotSupportedException("unsupported run mode: " + runMode);
        }
        return listener;
    }

    /**
     * Dumps each phase as lines of class name and span as a percentage; for example, a span of
     * 2500 prints as "Name, 25.0%".
     */
    private void printWorkflow(final List<? extends SupportsMainJoRun> mainRunActions, final List<? extends SupportsCleanupJoRun> cleanupRunActions, final List<? extends SupportsPostJoRun> postRunActions, final GetTotalWorkflowWeightResponse weightHolder) {
        String mainRun = "";
        String cleanupRun = "";
        String postRun = "";
        for (SupportsMainJoRun action : mainRunActions) {
            final String targetName = CommonUtils.resolveClass(action).getSimpleName();
            mainRun += targetName + ", " + weightHolder.getProgressSpanMainRun(action) / 100f + "%\n";
        }
        for (SupportsCleanupJoRun action : cleanupRunActions) {
            final String targetName = CommonUtils.resolveClass(action).getSimpleName();
            cleanupRun += targetName + ", " + weightHolder.getProgressSpanCleanupRun(action) / 100f + "%\n";
        }
        for (SupportsPostJoRun action : postRunActions) {
            final String targetName = CommonUtils.resolveClass(action).getSimpleName();
            postRun += targetName + ", " + weightHolder.getProgressSpanPostRun(action) / 100f + "%\n";
        }
        alerter.l7info("services.jobrunner.job.action.workflow.dump", mainRun, cleanupRun, postRun);
    }

    /**
     * Concatenates one localized entry per logged step, retry waits included, into a single log
     * message.
     */
    private void printWorkflowResults(final List<JobObjectProcessingLogEntry> processingLogEntries) {
        String results = "";
        for (JobObjectProcessingLogEntry entry : processingLogEntries) {
            results += Lang.get("services.jobrunner.job.action.workflow.results.dump.entry", entry.getAction(), entry.getResult(), entry.getType(), entry.getSecondsSpent());
        }
        alerter.l7info("services.jobrunner.job.action.workflow.results.dump", results);
    }

    /**
     * Keeps the main order. The capacity equals the main list size, which is the most the list can
     * hold.
     */
    private List<? extends SupportsCleanupJoRun> detectCleanupRunActions(final List<? extends SupportsMainJoRun> mainRunActions) {
        List<SupportsCleanupJoRun> cleanupActions = new ArrayList<>(mainRunActions.size());
        for (Object action : mainRunActions) {
            if (action instanceof SupportsCleanupJoRun) {
                cleanupActions.add((SupportsCleanupJoRun) action);
            }
        }
        return cleanupActions;
    }

    /**
     * The high-precision listener is bounded by progress and maxProgress and forwards each
     * reported value to reportStepProgress for this step. The state listener passes on only
     * non-terminal states, so final step states come from declareJobObjectState and the runner
     * threads.
     */
    private RunJobObjectActionRequest createJobObjectRunActionRequest(JoRunnerInfo currentRunnerInfo, JobExecutionStep jobExecutionStep, int progress, int maxProgress, boolean writeDataCopyInfo) {
        final ExecutionStepMetadata stepMetadata = currentRunnerInfo.getStepMetadata();
        final ProgressListener progressListener = ProgressListener.createHighPrecision(progress, maxProgress, reported -> reportStepProgress(jobExecutionStep, reported, writeDataCopyInfo));
        final StepStateListener stepStateListener = new StepStateListener() {

            @Override
            public void reportJobObjectState(JobExecutionStep.STATE state) {
                if (!state.isTerminal()) {
                    RunExecutionSteps.this.reportStepProgress(jobExecutionStep, state);
                }
            }

            @Override
            public boolean reportJobObjectLogicalStep(List<LogicalStepInfo> logicalStepsInfo) {
                return RunExecutionSteps.this.reportLogicalStepProgress(jobExecutionStep, logicalStepsInfo);
            }
        };
        final StepTransportModeListener stepTransportModeListener = new StepTransportModeListener(jobExecutionStep, jobExecutionStepService);

        return new RunJobObjectActionRequest()
            .setContext(currentRunnerInfo.getJobObjectRunContext())
            .setJobObjectRunListener(new JobObjectRunListener(
                stepMetadata.getExecutionStepId(),
                progressListener,
                stepStateListener,
                jobRunStatistics,
                stepTransportModeListener,
                jobExecutionStepService
            ));
    }

    /**
     * Raised as a warning for every failed main, cleanup or post action, including its run time.
     */
    private void notifyActionFailure(Job job, SourceObjectInfo sourceObjectInfo, JobTypeDescriptor descriptor, String actionName, RunJobObjectActionResponse response, Long jobExecutionId) {
        alerter.eventWarning(EventConstants.SOURCE.JOB_EXECUTION,
            new JobObjectActionFailedEvent(
                job,
                sourceObjectInfo,
                descriptor,
                actionName,
                response.getReason(),
                response.getSecondsSpent(),
                jobExecutionId
            )
        );
    }

    /**
     * Uses reason2 when there is a non-empty reason, and reason1, which names only the action,
     * otherwise.
     */
    private String wrapReason(String actionName, String reason) {
        final String fullReason;
        if (reason != null && !reason.isEmpty()) {
            fullReason = Lang.get("services.jobrunner.job.action.jo.reason2", actionName, reason);
        } else {
            fullReason = Lang.get("services.jobrunner.job.action.jo.reason1", actionName);
        }
        return fullReason;
    }

    /**
     * Does nothing for a null logical step or for a step without logical steps; updateLogicalStep
     * repeats both checks.
     */
    private void startLogicalStep(LogicalStep.STEP step, JobExecutionStep jobExecutionStep) {
        if (!jobExecutionStep.hasLogicalSteps() || step == null) {
            return;
        }
        updateLogicalStep(step, LogicalStep.STATE.RUNNING, jobExecutionStep);
    }

    /**
     * Tolerates a null step, as returned when loading the step failed.
     */
    private void finishLogicalStepRun(LogicalStep.STATE finishState, JobExecutionStep jobExecutionStep) {
        if (jobExecutionStep == null || !jobExecutionStep.hasLogicalSteps()) {
            return;
        }
        jobExecutionStepService.finishLogicalStepRun(jobExecutionStep, finishState);
    }

    private void finishLogicalStep(LogicalStep.STEP step, LogicalStep.STATE state, JobExecutionStep jobExecutionStep) {
        if (!jobExecutionStep.hasLogicalSteps() || step == null) {
            return;
        }
        updateLogicalStep(step, state, jobExecutionStep);
    }

    private void updateLogicalStep(LogicalStep.STEP step, LogicalStep.STATE state, JobExecutionStep jobExecutionStep) {
        if (!jobExecutionStep.hasLogicalSteps() || step == null) {
            return;
        }
        jobExecutionStepService.updateLogicalStep(jobExecutionStep, step, state);
    }

    /**
     * The one-element array lets the lambda hand the loaded step out, and the logical steps are
     * initialized inside the same read. Any exception, a missing step included, is logged and
     * gives null; reportStepProgress and finishLogicalStepRun then do nothing.
     */
    private JobExecutionStep getJobExecutionStepWithLogicalSteps(Long jobExecutionStepId) {
        try {
            JobExecutionStep[] jobExecutionStep = new JobExecutionStep[1];
            gr.read(() -> {
                jobExecutionStep[0] = gr.get(JobExecutionStep.class, jobExecutionStepId);
                gr.initialize(jobExecutionStep[0].getLogicalSteps());
            });
            return jobExecutionStep[0];
        } catch (Exception e) {
            alerter.error(e);
            return null;
        }
    }
}
