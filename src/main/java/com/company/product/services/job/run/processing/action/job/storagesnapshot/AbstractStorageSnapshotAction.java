/*
 * Shared base for actions that back up from a storage snapshot. Their state lives in the
 * JobRunContext as a BackupFromStorageSnapshotInfo action state, and its absence means the action
 * is skipped. handleActionFailed cleans up VM snapshots, then the storage snapshot, then removes
 * that state. It then either fails the action without retry (forced, or mode FAIL_ON_ERRORS,
 * raising EventError294) or raises EventError295 and succeeds, so the job goes on without the
 * storage snapshot. failedActionForSourceVm marks one VM's execution step as FAIL and removes its
 * transporter load. Integrations are looked up by storage device type or hypervisor type.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError253;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError294;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError295;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.snapshot.SnapshotService;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionRequest;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionResponse;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotDeviceServiceIntegration;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotServiceIntegration;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractStorageSnapshotAction extends AbstractJobAction implements SupportsMainRun {

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;
    @Autowired
    protected SnapshotService snapshotService;

    @Autowired
    private TransporterService transporterService;

    /**
     * Only BACKUP jobs are accepted by the subclasses' assertSupportedJob checks.
     */
    protected static final Set<Job.TYPE> SUPPORTED_JOB_TYPE =
            CollectionUtils.set(Job.TYPE.BACKUP);

    protected boolean isSkipStorageSnapshotAction(JobRunContext jobRunContext) {
        return getBackupFromStorageSnapshotInfo(jobRunContext) == null;
    }

    protected RunJobActionResponse handleActionFailed(Job job, JobRunContext jobRunContext, String reason) {
        return handleActionFailed(job, jobRunContext, reason, false);
    }

    /**
     * Cleanup always runs first, whichever outcome follows.
     */
    protected RunJobActionResponse handleActionFailed(Job job, JobRunContext jobRunContext, String reason, boolean forceFailed) {

        cleanupStorageSnapshot(job, jobRunContext);

        // If fail job action when cant use storage snapshot enable or job must use storage snapshot
        if (forceFailed || isFailedActionWhenCanNotUseStorageSnapshot(job.getJobOptions())) {
            // EventError294 is raised and the action fails without retry.
            alerter.alarmError(EventConstants.SOURCE.JOB, new EventError294(job, reason));
            return RunJobActionResponse.failed().setCanRetry(false);
        }

        // Otherwise EventError295 is raised and the action still succeeds.
        alerter.alarmError(EventConstants.SOURCE.JOB, new EventError295(job, reason));

        // Continue job but not using storage snapshot
        return RunJobActionResponse.succeeded();
    }

    /**
     * Order matters: VM snapshots are destroyed before the storage snapshot. With no state, only
     * the start and success messages are logged.
     */
    protected void cleanupStorageSnapshot(Job job, JobRunContext jobRunContext) {
        alerter.l7info(Options.prefixedBy(job), "storage.snapshot.services.jobrunner.job.action.cleanup.starting");
        BackupFromStorageSnapshotInfo storageSnapshotInfo = getBackupFromStorageSnapshotInfo(jobRunContext);

        if (storageSnapshotInfo != null) {
            cleanupVmSnapshot(job, storageSnapshotInfo);
            cleanupStorageSnapshot(job, storageSnapshotInfo);
            // The state is removed even when the storage snapshot removal failed, because that
            // path returns after raising an alarm instead of throwing.
            jobRunContext.removeActionState(BackupFromStorageSnapshotInfo.class);
        }

        alerter.l7info(Options.prefixedBy(job), "storage.snapshot.services.jobrunner.job.action.cleanup.success");
    }

    protected void cleanupVmSnapshot(Job job, BackupFromStorageSnapshotInfo storageSnapshotInfo) {

        Map<String, StorageSnapshotVmInfo> vmInfoMap = storageSnapshotInfo.getVms();

        // A null or empty VM map means nothing to destroy.
        if (vmInfoMap == null || vmInfoMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String, StorageSnapshotVmInfo> entry : vmInfoMap.entrySet()) {
            StorageSnapshotVmInfo vmInfo = entry.getValue();

            String sourceVid = vmInfo.getVid();
            String snapshotId = vmInfo.getOriginalSnapshotId();

            VirtualMachine sourceVm = InventoryUtils.get(gr, sourceVid);
            // Skips VMs with no original snapshot id, VMs no longer found in inventory, and VMs
            // whose original snapshot was already cleaned up, so repeated calls do not destroy
            // twice.
            if (snapshotId == null || sourceVm == null || vmInfo.isCleanupOriginalSnapshot()) {
                continue;
            }

            try {
                // Destroy, report the removed volatile object, then mark the VM cleaned. If
                // destroy throws HypervisorDiscoveryServiceException, the VM stays unmarked and a
                // later cleanup tries again. Other exceptions propagate.
                snapshotService.destroySnapshot(sourceVm, snapshotId);
                reportRemovalVolatileObjectForSnapshot(job, sourceVm, snapshotId);
                vmInfoMap.get(sourceVid).makeCleanupOriginalSnapshot();
            } catch (HypervisorDiscoveryServiceException e) {
                alerter.error(e);
            }
        }
    }

    protected void cleanupStorageSnapshot(Job job, BackupFromStorageSnapshotInfo storageSnapshotInfo) {
        // Remove snapshot
        CommonConstants.StorageSnapshotDeviceType storageType = storageSnapshotInfo.getStorageType();
        String storageSnapshotId = storageSnapshotInfo.getStorageSnapshotId();
        String storageVid = storageSnapshotInfo.getStorageVid();

        // Nothing to remove if either value is missing, including after a successful earlier
        // removal that nulled the id.
        if (storageVid == null || storageSnapshotId == null) {
            return;
        }

        alerter.l7info(Options.prefixedBy(job), "storage.snapshot.services.jobrunner.job.action.storage.snapshot.remove",
                storageSnapshotId, storageType);
        // The device integration is picked by the snapshot's storage device type.
        StorageSnapshotDeviceServiceIntegration integration = integrationLocatorService.getIntegrations(
                StorageSnapshotDeviceServiceIntegration.class).get(storageType);

        DoStorageSnapshotActionRequest removeSnapshotActionRequest = DoStorageSnapshotActionRequest.destroySnapshotRequest(
                storageVid, storageSnapshotId, storageSnapshotInfo.getExportedVolumeId());
        DoStorageSnapshotActionResponse response = integration.doSnapshot(removeSnapshotActionRequest);
        // On failure EventError253 is raised and the snapshot id is kept set.
        if (response.isFailed()) {
            alerter.alarmError(EventConstants.SOURCE.JOB, new EventError253(job, storageSnapshotInfo.getStorageSnapshotName()));
            return;
        }

        alerter.l7info(Options.prefixedBy(job), "storage.snapshot.services.jobrunner.job.action.storage.snapshot.remove.success",
                storageSnapshotId, storageType);
        // Clearing the id turns later calls into no-ops.
        storageSnapshotInfo.setStorageSnapshotId(null);
    }

    protected boolean isFailedActionWhenCanNotUseStorageSnapshot(JobOptions options) {
        // True only for FAIL_ON_ERRORS. With the constant on the left, a null mode yields false.
        return JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE.FAIL_ON_ERRORS == options.getBackupFromStorageSnapshotMode();
    }

    protected void failedActionForSourceVm(JobRunContext jobRunContext, String sourceVid) {
        alerter.l7info(Options.prefixedBy(jobRunContext.getJob()), "storage.snapshot.services.jobrunner.job.object.failed.update", sourceVid);

        // Marks at most one step: the first whose source vid matches and whose run type is RUN.
        // Steps already at FAIL are left alone, so a repeat call for the same VM changes nothing.
        ExecutionStepState executionStepState = jobRunContext.getActionState(ExecutionStepState.class);
        for (Map.Entry<String, ExecutionStepMetadata> entry : executionStepState.getJobObjectToStep().entrySet()) {
            ExecutionStepMetadata executionStepMetadata = entry.getValue();
            String executionSourceVid = executionStepMetadata.getSrcInfo().getVid();
            String transporterLoadIdentifier = entry.getKey();

            if (executionSourceVid.equals(sourceVid) && ExecutionStepMetadata.RUN_TYPE.RUN == executionStepMetadata.getRunType()) {
                executionStepMetadata.setRunType(ExecutionStepMetadata.RUN_TYPE.FAIL);
                removeTransporterLoadForSourceVm(jobRunContext, transporterLoadIdentifier);
                break;
            }
        }
    }

    /**
     * The load is looked up with the same key as the execution step map. If there is no load,
     * there is nothing to remove.
     */
    private void removeTransporterLoadForSourceVm(JobRunContext jobRunContext, String transporterLoadIdentifier) {
        ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);
        LoadResult loadResult = transporterLoadState.getSourceObjectToLoad().get(transporterLoadIdentifier);
        if (loadResult == null) {
            return;
        }

        transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(loadResult.getRequestId()));
    }

    private void reportRemovalVolatileObjectForSnapshot(
            Job job, VirtualMachine vm, String snapshotId) {

        // The integration is chosen by the VM's hypervisor type.
        StorageSnapshotServiceIntegration integration = integrationLocatorService.getIntegrations(
                StorageSnapshotServiceIntegration.class).get(vm.getHvType());
        integration.reportRemovalSnapshotVolatileObject(job, vm, snapshotId);
    }

    protected BackupFromStorageSnapshotInfo getBackupFromStorageSnapshotInfo(JobRunContext jobRunContext) {
        return jobRunContext.getActionState(BackupFromStorageSnapshotInfo.class);
    }

    protected boolean isAllSourceVmTemplate(JobRunContext jobRunContext) {
        // The integration is chosen by the job's hypervisor type, and it decides the answer from
        // the whole run context.
        StorageSnapshotServiceIntegration integration = integrationLocatorService.getIntegrations(
                StorageSnapshotServiceIntegration.class).get(jobRunContext.getJob().getHvType());

        return integration.isAllSourceVmTemplate(jobRunContext);
    }
}
