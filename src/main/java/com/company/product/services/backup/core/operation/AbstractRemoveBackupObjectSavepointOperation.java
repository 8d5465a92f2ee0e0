/*
 * Shared logic for removing savepoints from a backup object in a repository. runInternal takes an
 * exclusive lock on the savepoints and the object. It then either removes the whole backup object,
 * when the request names all of its savepoints and removal of job-used objects is allowed, or
 * delegates to doRemoveBackupObjectSavepoints. That method destroys the savepoints in storage,
 * updates the database and refreshes discovery of the repository. Failures raise alarms or events
 * and are rethrown as BackupServiceException, and the lock is released in a finally block on every
 * path.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsResponse;
import com.company.product.services.backup.core.event.EventError77;
import com.company.product.services.backup.core.event.SavepointRemoveFailedEvent;
import com.company.product.services.backup.core.event.SavepointRemovedEvent;
import com.company.product.services.backup.core.exception.BackupRepositoryDetachedException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.BackupDiscoveryServiceException;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractRemoveBackupObjectSavepointOperation extends AbstractRepositoryOperation {

    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;

    /**
     * bulkRemoval selects the BULK_REMOVE action and suppresses the success event; without it the
     * request's own remove action, or REMOVE_LAST_SAVEPOINT for a whole-object removal, is used.
     */
    protected RemoveSavepointsResponse runInternal(final RemoveSavepointsRequest request, final boolean bulkRemoval) throws BackupServiceException {
        LockContainer lock = null;
        // bo and br are resolved outside the try so the catch block can name them; a failure here
        // escapes with no event and before any lock exists.
        BackupObject bo = gr.reattach(request.getBo());
        BackupRepository br  = gr.reattach(bo.getRepository());
        List<Savepoint> spList = request.getSpList();

        try {
            if (!request.isValid()) {
                throw new BackupServiceException(Lang.get("services.backup.invalid.request"));
            }

            LockOwner owner = toLockOwner(Lang.get("services.backup.repo.lock.sp.remove"));
            lock = lockExclusively(spList, bo, owner, LockingConstants.LOCK_REASON.DELETE_SAVEPOINT);
            // Both are reattached again once the lock is granted, so the checks that follow read
            // their state under the lock.
            bo = gr.reattach(bo);
            br = gr.reattach(br);

            boolean canRemoveBackupObjectsUsedByJob = backupService.canRemoveBackupObjectsUsedByJob();
            alerter.info(Lang.get("services.backup.system.remove.backups.can.remove.by.used.job", canRemoveBackupObjectsUsedByJob));

            if (canRemoveBackupObjectsUsedByJob) {
                List<Savepoint> savepoints = backupObjectService.getSavepoints(bo);
                // Equal sizes mean the request names every savepoint of the object, e.g. 3 of 3,
                // so the whole backup object is destroyed instead of removing savepoints one by
                // one.
                if (savepoints.size() == spList.size()) {
                    LockedStatus lockedStatus = lockService.getLockedStatus(bo);
                    // If a job run holds the object, the last savepoint is kept and the response
                    // carries null instead of a collection of removed UUIDs.
                    if (LockUtils.isLockedByJobRun(lockedStatus)) {
                        alerter.l7info("services.backup.system.remove.last.savepoint.skipped");
                        return new RemoveSavepointsResponse().setRemovedUuids(null);
                    } else {
                        BackupObject.REMOVE_ACTION removeAction = bulkRemoval ? BackupObject.REMOVE_ACTION.BULK_REMOVE : BackupObject.REMOVE_ACTION.REMOVE_LAST_SAVEPOINT;
                        RemoveBackupObjectRequest removeBoRequest = new RemoveBackupObjectRequest(removeAction)
                            .setBo(bo).setDestroy(true);
                        backupService.removeBackupObject(removeBoRequest);
                        // The reported UUIDs are all the requested ones, since the whole object
                        // was removed together with every savepoint.
                        Collection<String> spRemovedList = spList.stream().map(Savepoint::getUuid)
                                .collect(Collectors.toCollection(() -> new ArrayList<>(spList.size())));
                        alerter.l7info(Lang.get("services.backup.system.remove.last.savepoint.removed", bo.toString()));
                        return new RemoveSavepointsResponse().setRemovedUuids(spRemovedList);
                    }
                } else {
                    return doRemoveBackupObjectSavepoints(br, bo, spList, request.isSilent(), bulkRemoval, request.getRemoveAction());
                }
            } else {
                return doRemoveBackupObjectSavepoints(br, bo, spList, request.isSilent(), bulkRemoval, request.getRemoveAction());
            }
        } catch (Throwable t) {
            // && binds tighter than ||, so this reads: lock held, or not a lock error, or
            // skipOnLockFail off. The one quiet case is a LockServiceException with no granted
            // lock and skipOnLockFail set, which skips the alarm and only rethrows.
            if (lock != null && !lock.notGranted() || !(t instanceof LockServiceException) || !request.isSkipOnLockFail()) {
                // A lock failure raises a warning alarm; any other failure raises an error event
                // that lists no removed savepoints.
                if (t instanceof LockServiceException) {
                    alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError77(br, bo).setTransient(request.isSilent()));
                } else {
                    alerter.eventError(EventConstants.SOURCE.BACKUP, new SavepointRemoveFailedEvent(spList, Collections.emptyList(),
                            bo, br, Utils.getDescription(t)).setTransient(request.isSilent()));
                }
                throw new BackupServiceException(t);
            }

            throw new BackupServiceException(t);
        } finally {
            // Runs on every path, including the early return when a job holds the object.
            lockService.unlock(lock);
        }
    }

    /**
     * Checks the repository state, validates the removal, destroys the savepoints through
     * discovery, then brings the database in line with what was actually removed.
     */
    private RemoveSavepointsResponse doRemoveBackupObjectSavepoints(BackupRepository br, BackupObject bo,
            List<Savepoint> spList, boolean silent, boolean isBulkRemoval, BackupObject.REMOVE_ACTION removeAction) throws BackupServiceException, BackupObjectServiceException, BackupDiscoveryServiceException {

        BackupObject backupObject = gr.reattach(bo);
        // hvType is read now because bo can be null after the later reattach, and the follow-up
        // task still needs it.
        CommonConstants.HvType hvType = bo.getHvType();

        if (!br.getStateInfo().getAttached()) {
            throw new BackupRepositoryDetachedException(Lang.get("services.backup.repo.is.detached"));
        }

        if (!br.getStateInfo().getConsistent()) {
            throw new BackupRepositoryDetachedException(Lang.get("services.backup.repo.is.inconsistent"));
        }

        backupObjectService.validateSavepointRemoval(bo, spList);
        // Whether the latest savepoint is among those being removed is decided before destruction;
        // it drives the job state reset in removeFromDatabase.
        boolean containsLatest = backupObjectService.containsLatest(bo, spList);
        ProgressListener pl = ProgressListener.create(0, 100, null);

        // Returns the UUIDs actually destroyed, which can be fewer than requested; bulk removal
        // overrides the request's action.
        Collection<String> removed = backupDiscoveryService.destroyBackupObjectSavepoints(bo, spList, isBulkRemoval ? BackupObject.REMOVE_ACTION.BULK_REMOVE : removeAction, pl);

        if (removed.size() > 0) {
            // Only the destroyed UUIDs are removed from the database, then the repository is
            // discovered again.
            removeFromDatabase(bo, containsLatest, removed);
            bo = gr.reattach(bo);
            backupDiscoveryService.discoverRefresh(br);
        }

        if (removed.size() > 0) {
            // bo is null here when the reattach after removal finds nothing; the follow-up then
            // runs with the hypervisor type captured earlier.
            if (bo == null) {
                backupService.runIctAfterDeleteBackupObjectSavepoint(hvType);
            }

            if (!isBulkRemoval) {
                // When bo is null, the event uses the copy reattached at the start of this method.
                alerter.eventInfo(EventConstants.SOURCE.BACKUP, new SavepointRemovedEvent(spList, removed, bo != null ? bo : backupObject, br).setTransient(silent));
            }
        } else {
            // With nothing removed, a failure event is raised, but the method still returns
            // normally with the empty collection.
            alerter.eventError(EventConstants.SOURCE.BACKUP, new SavepointRemoveFailedEvent(spList, removed, bo, br, Lang.get("services.backup.not.all.sp.were.removed")).setTransient(silent));
        }

        return new RemoveSavepointsResponse().setRemovedUuids(removed);
    }

    /**
     * Errors are logged, not thrown, so a database failure does not hide that the savepoints were
     * already destroyed in storage.
     */
    private void removeFromDatabase(BackupObject bo, boolean containsLatest, Collection<String> removed) {
        try {
            backupObjectService.removeSavepoints(bo, removed);
            bo = gr.reattach(bo);

            // Job custom state and the object's job name are refreshed only when the latest
            // savepoint was among those removed.
            if (containsLatest) {
                resetCustomStateInJobs(bo);
                updateBackupObjectName(bo);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void updateBackupObjectName(BackupObject bo) {
        try {
            backupObjectService.updateJobNameAndJobUuid(bo);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Clears the custom state on the job object that targets this backup object and on its child
     * source objects, saving each change.
     */
    private void resetCustomStateInJobs(BackupObject bo) throws JobServiceException {
        String targetVid = InventoryTypeService.toVid(bo);

        List<Job> sourceJobs = jobService.collectJobsByTargetVidList(new String[] { targetVid }, null);
        // Acts only when exactly one job targets the object and that job is a backup or backup
        // copy job; zero or several matches leave everything unchanged.
        if (sourceJobs.size() == 1) {
            Job sourceJob = sourceJobs.get(0);
            if (sourceJob.getType().equals(Job.TYPE.BACKUP) || sourceJob.getType().equals(Job.TYPE.BACKUP_COPY)) {
                JobObject jobObject = jobService.getJobObjectFromTargetVid(sourceJob, targetVid);
                if (jobObject != null && jobObject.getCustomState() != null) {
                    // cleanupCustomState is called while the custom state is still set; the field
                    // is nulled and saved afterwards, and the same order is used for each child.
                    jobOperationUtilityService.cleanupCustomState(sourceJob, jobObject);
                    jobObject.setCustomState(null);
                    gr.save(jobObject);

					// Children are processed only when the parent job object had custom state.
					List<? extends SourceObject> childSourceObjects = jobService.getChildrenFromParentSourceObject(jobObject);
					if (childSourceObjects.size() > 0) {
						for (SourceObject childSo : childSourceObjects) {
							jobOperationUtilityService.cleanupCustomState(sourceJob, childSo);
							childSo.setCustomState(null);
							gr.save(childSo);
						}
					}
                }
            }
        }
    }
}
