/*
 * Chooses the differential tracking mode for one VMware job object and records the choice in the
 * job object run context as action state for later actions. The run first checks the job type and
 * skips sources that are backup objects. It then reuses a response already held in the storage
 * snapshot info when there is one. Otherwise it gathers the retry position, the free ESX license
 * flag, whether the target exists, the requested mode settings and earlier plugin failure reasons
 * into one request for the selection service. A selection that reports failure ends the action as
 * not retryable, while any thrown error ends it as retryable.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.differential;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.shared.vmware.VmwareDifferentialSelectionService;
import com.company.product.hypervisors.shared.vmware.VmwareGetDifferentialModeRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.StorageSnapshotVmInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.DataCopyExternalState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the Spring context create a new instance on each lookup of BEAN_NAME.
 */
@Component(SelectDifferentialMode.BEAN_NAME)
@Scope("prototype")
public class SelectDifferentialMode extends AbstractJobObjectAction implements SupportsMainJoRun
{
    public static final String BEAN_NAME = "VmwareSelectDifferentialMode";
    @Autowired
    private VmwareDifferentialSelectionService differentialSelectionService;
    /**
     * Job types accepted by assertSupportedJob in run; of these, only REPLICA_FAILBACK takes its
     * requested modes from the source VM rather than from the job options.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(new Job.TYPE[]{Job.TYPE.BACKUP, Job.TYPE.REPLICATION, Job.TYPE.REPLICA_FAILBACK});

    /**
     * Returns skipped for backup-object sources, succeeded when a mode is reused or selected,
     * failed without retry when selection reports failure, and failed with retry on any throwable.
     * In the reuse and selection paths the response is added to the context before returning.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
    {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            // May be null when no data copy state has been stored; it is used only for the plugin
            // failure reason history, which then falls back to an empty list.
            DataCopyExternalState dataCopyState = jobObjectRunContext.getActionState(DataCopyExternalState.class);
            Job job = gr.reattach(jobObjectRunContext.getJob());
            // Checked before the source is read, so an unsupported job type never reaches the mode
            // selection.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            final SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            final Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            // A source that is a backup object gets no mode and no action state; every later step
            // casts the source to VirtualMachine, so this return also keeps backup objects away
            // from those casts.
            if (sourceItem instanceof BackupObject) {
                return RunJobObjectActionResponse.skipped();
            }
            // A mode already selected and saved with the storage snapshot info is reused as is, so
            // the selection service is not called again for this job object.
            GetDifferentialModeResponse response = getExistingDifferentialMode(jobObjectRunContext);
            if (response != null) {
                jobObjectRunContext.addActionState(response);
                return RunJobObjectActionResponse.succeeded();
            }
            final boolean targetItemExists = InventoryUtils.exists(gr, sourceObject.getTargetVid());
            int retryCount = jobObjectRunContext.getRetryCount();
            int maxRetryCount = jobObjectRunContext.getMaxRetryCount();
            // Example with maxRetryCount 3: retry 2 sets isBeforeLastRetry, retry 3 sets
            // isLastRetry, and retries 0 and 1 set neither; with maxRetryCount 0 the first run is
            // already the last retry.
            final boolean isBeforeLastRetry = retryCount == maxRetryCount - 1;
            final boolean isLastRetry = retryCount == maxRetryCount;
            // Reads the license editions of the VM's discovery item inside a read closure; a
            // source that is not a VirtualMachine fails the cast here and lands in the catch block
            // as a retryable failure.
            final Boolean freeEsx = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception
                {
                    VirtualMachine sourceVm = SelectDifferentialMode.this.gr.reattach((VirtualMachine) sourceItem);
                    VmwareDiscoveryItem discoveryItem = sourceVm.getDiscoveryItem();
                    return (T) Boolean.valueOf(VmwareUtils.hasEsxFreeLicense(discoveryItem.getLicenseEditions()));
                }
            });
            JobOptions jobOptions = job.getJobOptions();
            // These NONE defaults remain in effect for a failback whose source VM has no original
            // info.
            JobOptions.DIFFERENTIAL_TRACKING_MODE requestedMode = JobOptions.DIFFERENTIAL_TRACKING_MODE.NONE;
            JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode = JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE.NONE;
            JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior = JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR.NONE;
            // A failback takes the requested mode, fallback mode and fallback behavior saved on
            // the source VM's original info instead of those in the job options.
            if (job.getType() == Job.TYPE.REPLICA_FAILBACK) {
                OriginalInfo originalInfo = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception
                    {
                        VirtualMachine sourceVm = SelectDifferentialMode.this.gr.reattach((VirtualMachine) sourceItem);
                        SelectDifferentialMode.this.gr.initialize(sourceVm.getOriginalInfo());
                        return (T) sourceVm.getOriginalInfo();
                    }
                });
                if (originalInfo != null) {
                    requestedMode = originalInfo.getDifferentialTrackingMode();
                    requestedFallbackMode = originalInfo.getDifferentialTrackingFallbackMode();
                    requestedFallbackBehavior = originalInfo.getDifferentialTrackingFallbackBehavior();
                }
            } else {
                requestedMode = jobOptions.getDifferentialTrackingMode();
                requestedFallbackMode = jobOptions.getDifferentialTrackingFallbackMode();
                requestedFallbackBehavior = jobOptions.getDifferentialTrackingFallbackBehavior();
            }
            // Failure reasons from earlier data copy attempts go to the selection service; with no
            // data copy state the history is empty.
            List<ExtendedCallResult.REASON> pluginFailureReasonHistory =
                    dataCopyState == null ? Collections.<ExtendedCallResult.REASON>emptyList() : dataCopyState.getPluginFailureReasonHistory();
            // Besides the requested settings, the request carries the retry number together with
            // both retry flags derived from it, and the cast source VM.
            AbstractGetDifferentialModeRequest differentialModeRequest = new VmwareGetDifferentialModeRequest()
                    .setFreeEsx(freeEsx)
                    .setSourceVm((VirtualMachine) sourceItem)
                    .setTargetExists(targetItemExists)
                    .setJob(job)
                    .setHvType(job.getHvType())
                    .setActivity(activity)
                    .setNextLastRetry(isBeforeLastRetry)
                    .setLastRetry(isLastRetry)
                    .setPluginCallErrorHistory(pluginFailureReasonHistory)
                    .setRetryCount(retryCount)
                    .setRequestedMode(requestedMode)
                    .setRequestedFallbackMode(requestedFallbackMode)
                    .setRequestedFallbackBehavior(requestedFallbackBehavior);
            GetDifferentialModeResponse differentialModeResponse = differentialSelectionService.getDifferentialMode(differentialModeRequest);
            // Stored before the success check, so later actions can read the response even when
            // the selection failed.
            jobObjectRunContext.addActionState(differentialModeResponse);
            if (!differentialModeResponse.isSuccess()) {
                // A failed selection is marked not retryable, unlike a thrown error below.
                return RunJobObjectActionResponse.failed(differentialModeResponse.getReason()).setCanRetry(false);
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            // Any throwable, including a failed cast, is reported to the alerter and ends the
            // action as a retryable failure.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Returns the differential mode response held by the storage snapshot info of this job object,
     * or null when there is no such info or it holds no response.
     */
    private GetDifferentialModeResponse getExistingDifferentialMode(JobObjectRunContext jobObjectRunContext)
    {
        StorageSnapshotVmInfo storageSnapshotVmInfo = getStorageSnapshotVmInfo(jobObjectRunContext);
        return storageSnapshotVmInfo != null ? storageSnapshotVmInfo.getDifferentialModeResponse() : null;
    }
}
