/*
 * Checks, VM by VM, the preconditions for a backup taken from a storage snapshot. run reattaches
 * the job, accepts only backup jobs, and skips when the run context holds no
 * BackupFromStorageSnapshotInfo. runInternal then walks the VMs in that info. For each VM it runs
 * the ICT on the source object, checks that the target repository is attached, checks the target
 * backup when one exists, and removes temporary volatile snapshots. A VM that fails any step goes
 * through handleError, which fails its execution step and drops its entry from the snapshot info.
 * The action fails without retry only when no VM passes.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.service.preConditions.JobRunPreConditionsService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.util.logging.Options;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses supply only the volatile snapshot object type used by the temporary snapshot cleanup.
 */
public abstract class AbstractBackupEnforcePreconditionsAction extends AbstractStorageSnapshotAction {

    @Autowired
    private JobService jobService;
    @Autowired
    private IctService ictService;
    @Autowired
    protected SavepointService savepointService;
    @Autowired
    protected EventRenderingService eventRenderingService;
    @Autowired
    private JobRunPreConditionsService jobRunPreConditionsService;

    /**
     * Any Throwable, including one from runInternal's own handling, is reported and turned into a
     * non-retriable failure rather than propagated.
     */
    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            // The checks and the VM loop below work on the job returned by gr.reattach, not on the
            // instance held in the context.
            Job job = gr.reattach(jobRunContext.getJob());

            // SUPPORTED_JOB_TYPE holds only BACKUP, so any other job type ends in the catch below.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // With no storage snapshot state for this run there are no VMs to check, so the action
            // is skipped rather than failed.
            if (isSkipStorageSnapshotAction(jobRunContext)) {
                return RunJobActionResponse.skipped();
            }

            return runInternal(job, jobRunContext);

        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t).setCanRetry(false);
        }
    }

    private RunJobActionResponse runInternal(Job job, JobRunContext jobRunContext) {
        try {
            BackupFromStorageSnapshotInfo storageSnapshotInfo = getBackupFromStorageSnapshotInfo(jobRunContext);
            // Cleared by the first VM that passes every step. An empty VM map leaves it true, so
            // the action then fails.
            boolean failedForAllVm = true;

            for (Map.Entry<String, StorageSnapshotVmInfo> entry : storageSnapshotInfo.getVms().entrySet()) {

                StorageSnapshotVmInfo storageSnapshotVmInfo = entry.getValue();
                String sourceVid = storageSnapshotVmInfo.getVid();
                // These lookups sit outside the per-VM try, so a failure here goes to the outer
                // catch and fails the whole action, leaving the remaining VMs unchecked.
                JobObject sourceObject = jobService.collectJobObjectBySourceVidAndJob(sourceVid, job);
                Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceVid);
                String sourceVmName = sourceItem.getName();

                try {
                    alerter.l7info(Options.prefixedBy(job), "storage.snapshot.services.jobrunner.job.storage.precondition.vm.start",
                            sourceVmName);

                    RunIctOnSourceObjectResponse ictOnSourceObjectResponse = runIctForSourceObject(job, sourceObject);
                    // Only a FAIL result drops the VM; any other run value goes on to the
                    // repository check.
                    if (ictOnSourceObjectResponse.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL) {
                        handleError(jobRunContext, storageSnapshotInfo, sourceVid);
                        continue;
                    }

                    // The ICT response is recorded on the VM's info only once the ICT has not
                    // failed.
                    storageSnapshotVmInfo.setIctOnSourceObject(ictOnSourceObjectResponse);

                    Boolean isRepositoryAvailable = checkRepositoryAvailable(job, sourceItem, sourceObject);
                    // The Boolean is unboxed here, so a null result throws and the per-VM catch
                    // fails this VM.
                    if (!isRepositoryAvailable) {
                        handleError(jobRunContext, storageSnapshotInfo, sourceVid);
                        continue;
                    }

                    // The target backup check runs only for objects that already have a target
                    // vid.
                    if (sourceObject.getTargetVid() != null) {
                        jobRunPreConditionsService.checkTargetBackup(activity, job, sourceObject);
                    }

                    // Temporary snapshots are removed only after every check for this VM has
                    // passed.
                    cleanupTemporarySnapshot(ictOnSourceObjectResponse, sourceItem);

                    failedForAllVm = false;
                    alerter.l7info(Options.prefixedBy(job), "storage.snapshot.services.jobrunner.job.storage.precondition.vm.success",
                            sourceVmName);
                } catch (Exception ex) {
                    alerter.l7error(Options.prefixedBy(job), "storage.snapshot.services.jobrunner.job.storage.precondition.vm.failed",
                            sourceVmName);
                    handleError(jobRunContext, storageSnapshotInfo, sourceVid);
                }
            }

            // Example: with three VMs where two fail and one passes, the flag is false and the
            // action succeeds for the remaining VM.
            if (failedForAllVm) {
                return RunJobActionResponse.failed().setCanRetry(false);
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Builds a JOB_RUN request with the job as parent and the current activity. The parent entity
     * state is not ignored during the ICT.
     */
    private RunIctOnSourceObjectResponse runIctForSourceObject(Job job, SourceObject sourceObject) throws IctServiceException {
        RunIctOnSourceObjectRequest runIctOnSourceObjectRequest = new RunIctOnSourceObjectRequest()
                .setReason(IctService.REASON.JOB_RUN)
                .setSourceObject(sourceObject)
                .setSourceObjectParent(job)
                .setIgnoreParentEntityStateDuringIct(false)
                .setActivity(activity);

        return ictService.runIctOnSourceObject(runIctOnSourceObjectRequest);
    }

    /**
     * The repository is resolved from the source object's current target storage vid before it is
     * checked and alarmed on.
     */
    private Boolean checkRepositoryAvailable(Job job, Identifiable sourceItem, SourceObject sourceObject) {
        BackupRepository backupRepository = InventoryUtils.get(gr, sourceObject.getTargetStorageCurrentVid());
        return jobRunPreConditionsService.checkAndAlarmRepoAttached(activity, job, sourceItem, backupRepository, true);
    }

    private void cleanupTemporarySnapshot(RunIctOnSourceObjectResponse ictOnSourceObjectResponse, Identifiable sourceItem) {
        // Runs only when the ICT reported volatile snapshots on the source. The cast assumes the
        // item is a VirtualMachine; any other type throws and fails this VM.
        if (ictOnSourceObjectResponse.hasFlag(RunIctOnSourceObjectResponse.FLAG.SOURCE_VOLATILE_SNAPSHOTS_PRESENT)) {
            String pluginIdentifier = ((VirtualMachine) sourceItem).getPluginIdentifier();
            HasTypeId snapshotType = getSnapshotVolatileObjectType(sourceItem);
            jobRunPreConditionsService.removeSourceVmTemporarySnapshots(sourceItem, snapshotType, pluginIdentifier);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    /**
     * Fails the VM's execution step and its transporter load first, then removes the VM from the
     * snapshot info.
     */
    private void handleError(JobRunContext jobRunContext, BackupFromStorageSnapshotInfo storageSnapshotInfo,
                             String sourceVid) {
        failedActionForSourceVm(jobRunContext, sourceVid);
        storageSnapshotInfo.removeVmInfo(sourceVid);
    }

    /**
     * Returns the snapshot volatile object type for the given source item
     */
    protected abstract HasTypeId getSnapshotVolatileObjectType(Identifiable sourceItem);

    /**
     * Defaults to false; subclasses may override it.
     */
    protected boolean ignoreParentEntityStateDuringIct() {
        return false;
    }
}
