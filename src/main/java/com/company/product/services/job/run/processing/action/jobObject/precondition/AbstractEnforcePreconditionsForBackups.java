/*
 * Repository checks specific to backups, built on the base's maintenance interruption and attached
 * checks. checkSourceAndTargetStorage first interrupts maintenance on the source's repository. It
 * does the same for the target when that target is a BackupRepository. It then tests the target
 * and the source within a single read. checkSourceRepository returns success at once for recovery
 * tape backups. checkTargetRepository returns success at once for backup copies to tape.
 * checkTargetBackup delegates to JobRunPreConditionsService with this action's activity.
 */
package com.company.product.services.job.run.processing.action.jobObject.precondition;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.savepoint.core.SavepointServiceException;

/**
 * Common parts of Backup Job's Precondition actions.
 *
 */
public abstract class AbstractEnforcePreconditionsForBackups extends AbstractEnforcePreconditions {

    /**
     * Two stages: maintenance interruption on each repository outside any read, then every
     * attachment test inside one read closure that returns the response.
     */
    protected RunJobObjectActionResponse checkSourceAndTargetStorage(RunJobObjectActionRequest request) throws Exception {
        final Job job = request.getContext().getJob();
        final SourceObject sourceObject = request.getContext().getSourceObject();
        // The source must be a BackupObject. Its repository may be null.
        BackupRepository br = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                return (T) sourceItem.getRepository();
            }
        });
        // A source without a repository skips maintenance interruption here and the source check
        // below.
        if (br != null) {
            checkAndInterruptMaintenance(br);
        }

        // Looked up with get, so the target storage may be of a type other than BackupRepository.
        // Only BackupRepository targets are interrupted and checked.
        StorageType targetStorageType = InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
        if (targetStorageType instanceof BackupRepository) {
            checkAndInterruptMaintenance((BackupRepository) targetStorageType);
        }

        // The target is tested before the source. Example: if both are detached, the response
        // carries the target reason.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                if (targetStorageType instanceof BackupRepository) {
                    //check target repository
                    BackupRepository br = InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
                    // The target repository is looked up again inside this read and tested with
                    // isTarget true.
                    if (!checkAndAlarmRepoAttached(job, sourceItem, br, true)) {
                        return (T) RunJobObjectActionResponse.failed().setReason(Lang.get("services.jobrunner.jo.action.reason.target.br.detached.or.inconsistent")).setCanRetry(false);
                    }
                }
                // The source's repository is read again inside this closure. If it is null, only
                // the target check applies.
                BackupRepository br = ((BackupObject) sourceItem).getRepository();
                if (br != null) {
                    if (!checkAndAlarmRepoAttached(job, sourceItem, ((BackupObject) sourceItem).getRepository(), false)) {
                        return (T) RunJobObjectActionResponse.failed().setReason(Lang.get("services.jobrunner.jo.action.reason.source.br.detached.or.inconsistent")).setCanRetry(false);
                    }
                }
                // Reached only when every applicable check passed.
                return (T) RunJobObjectActionResponse.succeeded();
            }
        });
    }

    @Override
    protected RunJobObjectActionResponse checkSourceRepository(final Job job, final SourceObject sourceObject) throws Exception {
        // Just check repository attached on source VM
        if (job.isRecoveryTapeBackup()) {
            return RunJobObjectActionResponse.succeeded();
        }
        // The source must be a BackupObject; its repository vid is read in a read closure.
        String sourceStorageVid = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                return (T) InventoryTypeService.toVid(sourceItem.getRepository());
            }
        });
        // A failed source check cannot be retried.
        if (!checkAndAlarmRepoAttached(job, sourceObject.getSourceVid(), sourceStorageVid, false)) {
            return RunJobObjectActionResponse.failed().setReason(Lang.get("services.jobrunner.jo.action.reason.source.br.detached.or.inconsistent")).setCanRetry(false);
        }
        return RunJobObjectActionResponse.succeeded();
    }

    protected RunJobObjectActionResponse checkTargetRepository(final Job job, final SourceObject sourceObject) throws Exception {
        // Backup copies to tape skip the target-repository check.
        if (job.isBackupCopyToTape()) {
            return RunJobObjectActionResponse.succeeded();
        }
        //check target repository
        if (!checkAndAlarmRepoAttached(job, sourceObject.getSourceVid(), sourceObject.getTargetStorageVid(), true)) {
            return RunJobObjectActionResponse.failed().setReason(Lang.get("services.jobrunner.jo.action.reason.target.br.detached.or.inconsistent")).setCanRetry(false);
        }
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Check that backup repository is attached.
     */
    @Override
    protected Boolean checkAndAlarmRepoAttached(final Job job, final String sourceVid, final String storageVid, final boolean isTarget) throws Exception {
        // Interrupts maintenance on the repository first, then resolves both vids in one read and
        // delegates to the entity overload.
        checkAndInterruptMaintenance(storageVid);
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceVid);
                BackupRepository targetStorage = (BackupRepository) InventoryUtils.getExisting(gr, storageVid);
                return (T) checkAndAlarmRepoAttached(job, sourceItem, targetStorage, isTarget);
            }
        });
    }

    protected void checkTargetBackup(Job job, SourceObject sourceObject) throws SavepointServiceException {
        // Delegates to the preconditions service with the current activity. A
        // SavepointServiceException propagates to the caller.
        jobRunPreConditionsService.checkTargetBackup(activity, job, sourceObject);
    }

}
