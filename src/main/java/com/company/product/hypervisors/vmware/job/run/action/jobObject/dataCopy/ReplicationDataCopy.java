/*
 * Runs the data copy of one VMware replication job object, then records what it produced. run
 * reads the state that earlier actions left in the context: transporters, differential mode,
 * bandwidth and the replication request. createDataCopyRequest builds the plugin call from that
 * state, and the base class's runDataCopyCall executes it. The reply becomes the action response
 * and is also handed to the replication service, which analyses the target. runCount lives across
 * runs of the same prototype instance and feeds the disk count of later attempts.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.ReplicationAction;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Replicates a VMware VM, or its backup, to the replica of the job object through the plugin, and
 * accounts the replica and its savepoints. For a realtime replication it runs the initial phase, or
 * the sync phase when the replication action says so.
 */
@Component(ReplicationDataCopy.BEAN_NAME)
@Scope("prototype")
public class ReplicationDataCopy extends AbstractDataCopyVmware {

    public static final String BEAN_NAME = "VmwareReplicationDataCopy";

    @Autowired
    private VmwareReplicationService replicationService;

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION, Job.TYPE.REAL_TIME_REPLICATION);

    /**
     * Number of runs so far; used for disk count calculation
     */
    private int runCount = 0;

    /**
     * Never throws: any Throwable becomes a retryable failed response.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            // realtime decides how the target is analysed after the copy. Realtime analysis runs
            // whatever the outcome, while plain replication is analysed only when the copy
            // succeeded or was stopped.
            boolean realtime = job.getType() == Job.TYPE.REAL_TIME_REPLICATION;
            // When the context holds no replication request, syncPhase is false and the copy runs
            // its initial phase.
            ReplicationAction.ReplicationRequest replicationRequest = jobObjectRunContext.getActionState(ReplicationAction.ReplicationRequest.class);
            boolean syncPhase = replicationRequest != null && replicationRequest.isSyncPhase();
            // The start of the whole job run, not of this job object, serves as the execution
            // start for both the plugin request and the target analysis.
            DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();

            RunDataCopyRequest runDataCopyRequest = createDataCopyRequest(request, executionStartTime, syncPhase);
            // The raw plugin reply is kept beside the action response because the target analysis
            // below needs it.
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            if (realtime) {
                // The realtime analysis receives both the stopped and the failed flags, so it is
                // called for a failed copy too.
                replicationService.analyzeRealtimeTargetObject(runDataCopyResponse, executionStartTime, sourceObject, srcInfo,
                        response.isStopped(), response.isFail());
            } else if (response.isOk() || response.isStopped()) {
                // A failed plain replication gets no target analysis at all.
                replicationService.analyzeTargetObject(runDataCopyResponse, executionStartTime, sourceObject, srcInfo, response.isStopped());
            }
            if (response.isOk()) {
                // Only a fully successful copy reports the differential tracking change to the run
                // listener; a stopped copy does not.
                request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);
            }
            return response;
        } catch (Throwable t) {
            // Catching Throwable keeps every error inside the action. The alerter records it, and
            // the failed response is marked as retryable.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            // Counting in finally means every attempt raises runCount, whether it succeeded,
            // failed or threw. The next attempt passes the new value to the disk count
            // calculation.
            runCount++;
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // The copy takes the largest fixed share of a job object's run weight, 100 against 3 for
        // transporter selection.
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        // A fixed weight for the work after run, independent of the context.
        return 2;
    }

    /**
     * Builds the plugin request from the transporters, the differential mode and the bandwidth the
     * earlier actions left in the context; a VM source replicates the VM, any other a backup.
     */
    private RunDataCopyRequest createDataCopyRequest(final RunJobObjectActionRequest request, final DateTime executionStartTime,
                                                     final boolean syncPhase) throws Exception {
        final JobObjectRunContext jobObjectRunContext = request.getContext();
        final JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
        final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        // The plugin holder is read from the parent job run context, so all objects of a run share
        // it. The job service is then picked by the hypervisor type of the source.
        HypervisorPluginHolder holder = jobObjectRunContext.getParentContext().getActionState(HypervisorPluginHolder.class);
        JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

        // The transporter selection response is dereferenced below without a null check, so that
        // state must be present. The differential mode and bandwidth states below, by contrast,
        // may be missing.
        final SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
        GetDifferentialModeResponse modeResponse = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);
        // A missing differential mode falls back to GetDifferentialModeResponse.none().
        final GetDifferentialModeResponse differentialModeResponse = modeResponse != null ? modeResponse : GetDifferentialModeResponse.none();
        BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);
        // Without a bandwidth allocation the limit stays null and is passed on to the plugin call
        // as null.
        final Long bandwidthLimit = bandwidthAllocationState != null ? bandwidthAllocationState.getBandwidthLimit() : null;
        // The disk count depends on three inputs: whether the last failure was a generic
        // transporter error, the load the selection allocated, and the number of earlier runs of
        // this instance. For example, on the second attempt runCount is 1.
        final int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(
                ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == getLastFailureReason(jobObjectRunContext),
                detectionResponse.getAllocatedLoad(), runCount);
        // The stop listener is fetched before the closure, which captures it as a final local.
        final JobStopListener stopListener = getPluginStopListener();

        // Everything that reads the job, its execution and the source item runs in the closure
        // passed to gr.readAndReturn. The closure's value becomes the plugin request.
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                // The job object's fields are read through localJobObject, the value gr.reattach
                // returns, never through the captured jobObject.
                JobObject localJobObject = gr.reattach(jobObject);
                Job job = localJobObject.getJob();
                JobOptions jobOptions = job.getJobOptions();
                JobExecution jobExecution = gr.get(JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId());
                Identifiable sourceItem = InventoryUtils.getExisting(gr, localJobObject.getSourceVid());
                // The target name comes from the job type, the naming type of the options, the
                // source item's name and the job object's own target name.
                String targetName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(),
                        sourceItem.getName(), localJobObject.getTargetName());

                // Both listeners act under the system account created above, and both name the
                // source and target for the run listener.
                JobProgressListenerImpl progressListener = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetName,
                        accountInfo, request.getJobObjectRunListener());
                JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr, localJobObject, accountInfo);

                // A VM source replicates the live machine. Any other source is cast to
                // BackupObject and replicated from that backup.
                if (sourceItem instanceof VirtualMachine) {
                    JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
                    // Application awareness needs a job mode other than NONE and the object's flag
                    // equal to TRUE; a null flag counts as off. Errors are ignored only in
                    // VSS_IGNORE_ERRORS mode. For example, mode VSS_IGNORE_ERRORS with a null flag
                    // gives false for both values.
                    boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && Boolean.TRUE.equals(localJobObject.getAppAwareEnabled());
                    boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);
                    return (T) replicationService.prepareReplicationPluginCall(activity, executionStartTime, job, jobExecution, jobOptions,
                            localJobObject, (VirtualMachine) sourceItem, targetName, detectionResponse.getSourceTransporter(),
                            detectionResponse.getTargetTransporter(), disksToProcess, false, jobObjectRunContext.isSkipSwap(),
                            jobObjectRunContext.isSkipUnusedBlocks(), differentialModeResponse.getDifferentialTrackingMode(),
                            differentialModeResponse.getDifferentialTrackingFallbackAction(), differentialModeResponse.isResetHypervisorBeforeRun(),
                            progressListener, customStateListener, stopListener, bandwidthLimit, useAppAware, appAwareIgnoreErrors, false, syncPhase);
                }
                // The backup path passes none of the VM-only settings: swap and unused block
                // skipping, differential tracking, application awareness and the sync phase.
                return (T) replicationService.prepareReplicationFromBackupPluginCall(activity, executionStartTime, job, jobExecution,
                        localJobObject, (BackupObject) sourceItem, targetName, detectionResponse.getSourceTransporter(),
                        detectionResponse.getTargetTransporter(), disksToProcess, progressListener, customStateListener, stopListener, bandwidthLimit);
            }
        });

        // The request bundles the plugin request with the plugin job service that executes it, the
        // source info and the context of the job object.
        return new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(jobObjectRunContext);
    }

    /**
     * Applies the target to the last plugin job before the base class closes the call.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        replicationService.applyTargetToLastPluginJob(getLastPluginJob(), sourceObject);
        super.closeLastPluginCall(sourceObject);
    }
}
