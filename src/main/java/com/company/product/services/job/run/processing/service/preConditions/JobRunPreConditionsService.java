/*
 * Runs the checks a job performs before working on a source object and raises an error event for
 * each failed check. checkAndAlarmRepoAttached tests a repository for attachment, consistency and,
 * for targets, free space. checkTargetBackup verifies that the target backup object and its last
 * savepoint still exist and are not corrupted. When they are not, it clears the source object's
 * custom state, and for a missing backup also its target vid, then saves it.
 * removeSourceVmTemporarySnapshots deletes a source item's volatile snapshot objects while holding
 * an exclusive lock, and refreshBackupObject reloads a backup object with a fallback. Every event
 * is raised at error severity through the job alerter, with a descriptor built from the activity
 * and the job's hypervisor type.
 */
package com.company.product.services.job.run.processing.service.preConditions;

import com.company.product.dto.Pair;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.EventConstants.ACTIVITY;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError102;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError155;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError27;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError40;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError43;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError85;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError9;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex140;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.savepoint.model.Savepoint.CHECK_STATE;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.RemoveRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class JobRunPreConditionsService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private EventRenderingService eventRenderingService;

    @Autowired
    private BrandingResolver brandingResolver;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    @Autowired
    private LockService lockService;

    @Autowired
    protected VolatileObjectService volatileObjectService;

    @Autowired
    private BackupService backupService;

    /**
     * Checks if the given repository is available. If not, it produces an error
     * event.
     *
     * @param job        the job to produce the error in context
     * @param sourceItem the source item to produce the error in context
     * @param repo       the repository to check
     * @param isTarget   if current repository is target.
     * @return true if the repository is available, else false
     */
    public Boolean checkAndAlarmRepoAttached(ACTIVITY activity, Job job, Identifiable sourceItem, BackupRepository repo, boolean isTarget) {
        // The checks run in this order and stop at the first failure, so at most one event is
        // raised per call. A detached repository is never checked for consistency or space.
        if (!checkAttached(activity, job, sourceItem, repo)) {
            return Boolean.FALSE;
        }

        if (!checkConsistent(activity, job, sourceItem, repo)) {
            return Boolean.FALSE;
        }

        if (!checkFreeSpace(activity, job, sourceItem, repo, isTarget)) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Returns true without reading the attached flag when the repository's transporter host
     * reports it was auto powered off, so no event is raised in that case. Otherwise a detached
     * repository raises EventError40 if the user detached it, or EventError43 carrying the
     * recorded detach reason.
     */
    private boolean checkAttached(ACTIVITY activity, Job job, Identifiable sourceItem, BackupRepository repository) {
        if (repository.getTransporterHost().getStateInfo().getWasAutoPoweredOff()) {
            return true;
        }

        if (!repository.getStateInfo().getAttached()) {
            alarm(repository.getStateInfo().isDetachedByUser() ?
                    new EventError40(job, sourceItem, repository, describe(activity, job, InventoryTypeService.toVid(sourceItem)))
                    : new EventError43(job, sourceItem, repository, describe(activity, job, InventoryTypeService.toVid(sourceItem)), repository.getStateInfo().getDetachReason())
            );
            return false;
        }
        return true;
    }

    /**
     * Applies only to a target repository that has stats; a source repository, or one whose
     * getStats() is null, passes. The threshold is read from the
     * system.repository.min.free.space.byte setting on every call. The same value goes to
     * isFreeLowerAbs and into EventError27, so the event reports the threshold that failed.
     */
    private boolean checkFreeSpace(ACTIVITY activity, Job job, Identifiable sourceItem, BackupRepository repository, boolean isTarget) {
        if (isTarget && repository.getStats() != null) {
            Long minFreeSpaceByte = settingsService.getLongValue("system.repository.min.free.space.byte");
            if (repository.getStats().isFreeLowerAbs(minFreeSpaceByte)) {
                alarm(new EventError27(job, sourceItem, repository, minFreeSpaceByte, describe(activity, job)));
                return false;
            }
            return true;
        }

        return true;
    }


    /**
     * An inconsistent repository raises EventError155 when its maintenance was interrupted,
     * otherwise EventError85 with the maintenance self-heal flag. A consistent repository passes
     * with no event.
     */
    private boolean checkConsistent(ACTIVITY activity, Job job, Identifiable sourceItem, BackupRepository repository) {
        StateInfo stateInfo = repository.getStateInfo();
        if (!stateInfo.getConsistent()) {
            alarm(stateInfo.getMaintenanceInterrupted() ?
                    new EventError155(job, sourceItem, repository, brandingResolver, describe(activity, job, InventoryTypeService.toVid(sourceItem)))
                    : new EventError85(job, sourceItem, repository, repository.getMaintenanceInfo().getSelfHealDesired(), describe(activity, job, InventoryTypeService.toVid(sourceItem)))

            );
            return false;
        }
        return true;
    }

    /**
     * Check if the target item is not found or if the last savepoint is corrupted or not found. And in such cases alarm them as appropriate.
     *
     * @param job          the job
     * @param sourceObject the sourceObject
     * @throws SavepointServiceException in case of error after the call of savepointService.getLastSavepointCorruptedOrNotFound
     */
    public void checkTargetBackup(ACTIVITY activity, Job job, SourceObject sourceObject) throws SavepointServiceException {
        BackupObject targetItem = (BackupObject) InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
        if (!sourceObject.getTargetStorageVid().equals(sourceObject.getTargetStorageCurrentVid())) {
            // Target storage differs from the current one; skip the checks.
            return;
        }

        StorageType targetStorageType = (StorageType) InventoryUtils.getExisting(gr, sourceObject.getTargetStorageVid());
        // Only backup repositories are checked; any other storage type returns without an event or
        // a change to the source object.
        if (targetStorageType instanceof BackupRepository) {
            BackupRepository backupRepository = (BackupRepository) targetStorageType;

            // A backup reported as not found is handled on its own path; the savepoint lookup runs
            // only for a backup that still exists.
            if (targetItem.getCondition().isNotFound()) {
                handleTargetBackupNotFound(job, sourceObject, targetItem, activity);
            } else {
                // The pair's first value says whether the last savepoint is corrupted or missing.
                // Its second value is the check state that decides which flag the event carries.
                Pair<Boolean, Savepoint.CHECK_STATE> corruptedInfo = savepointService.getLastSavepointCorruptedOrNotFound(targetItem);
                if (corruptedInfo.getOne()) {
                    handleLastSavepointCorruptedOrNotFound(job, sourceObject, targetItem, activity, backupRepository, corruptedInfo.getTwo());
                }
            }
        }
    }

    /**
     * Any Throwable from the backup service, including Errors, is logged. The method then returns
     * the original object reattached through the resolver, so the caller gets that object instead
     * of the failure.
     */
    public BackupObject refreshBackupObject(BackupRepository backupRepository, BackupObject backupObject) {
        try {
            return backupService.refreshBackupObject(backupRepository, backupObject);
        } catch (Throwable t) {
            alerter.error(t);
        }
        return gr.reattach(backupObject);
    }

    private void handleTargetBackupNotFound(Job job, SourceObject sourceObject, BackupObject targetBackupObject,
            ACTIVITY activity) {
        // The anonymous closure can only capture an effectively final variable, and
        // targetBackupObject is reassigned below, so this copy is needed.
        BackupObject finalTargetBackupObject = targetBackupObject;

        try {
            // Reattaches the object and initializes its repository inside a resolver read before
            // EventError9 is built. If this throws, the error is logged and the event is built
            // from the object as passed in.
            targetBackupObject = (BackupObject) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    BackupObject localTargetItem = gr.reattach(finalTargetBackupObject);
                    gr.initialize(localTargetItem.getRepository());
                    return (T) localTargetItem;
                }
            });
        } catch (Exception e) {
            alerter.error(e);
        }
        Identifiable sourceItem = (Identifiable) InventoryUtils.get(gr, sourceObject.getSourceVid());
        alarm(new EventError9(job, sourceItem, targetBackupObject, describe(activity, job, InventoryTypeService.toVid(sourceItem))));
        // Clearing the target vid as well as the custom state unlinks the source object from the
        // missing backup, and save persists that at once.
        sourceObject.setCustomState(null);
        sourceObject.setTargetVid(null);
        gr.save(sourceObject);
    }

    private void handleLastSavepointCorruptedOrNotFound(Job job, SourceObject sourceObject, BackupObject targetItem,
            ACTIVITY activity, BackupRepository backupRepository, CHECK_STATE savepointState) {

        // A repository that is incremental with full backup raises EventJoex140, with a flag that
        // is true only for the CORRUPTED state, so a missing savepoint gives false. Other
        // repositories raise EventError102 whatever the state.
        if (backupRepository.isIncrementalWithFullBackup()) {
            boolean isCorrupted = savepointState.equals(CHECK_STATE.CORRUPTED);
            alarm(new EventJoex140(job, targetItem, describe(activity, job, InventoryTypeService.toVid(targetItem)), isCorrupted));
        } else {
            alarm(new EventError102(job, targetItem, describe(activity, job)));
        }

        // Unlike the not-found case, the target vid is kept; only the custom state is cleared and
        // saved.
        sourceObject.setCustomState(null);
        gr.save(sourceObject);
    }

    public void removeSourceVmTemporarySnapshots(Identifiable sourceItem, HasTypeId snapshotType, String vmIdentifier) {

        // Stays null if creating the owner or requesting the lock throws, which is why the finally
        // block checks for null before unlocking.
        LockResult lockResult = null;

        try {
            LockOwner lockOwner = LockOwner.create(Lang.get("services.jobrunner.jo.action.preconditions.remove.temporary.snapshot.lock"));
            // Requests an exclusive lock on the source item with the DELETE reason to guard the
            // removal. The owner label comes from a localized message.
            lockResult = lockService.lock(LockRequest.exclusive(sourceItem, lockOwner, true, LockingConstants.LOCK_REASON.DELETE));

            // A refused lock skips the removal with a warning; there is no retry or wait.
            if (lockResult.granted()) {
                try {
                    RemoveRequest removeRequest = new RemoveRequest()
                            .setParent(sourceItem)
                            .setParentIdentifier(vmIdentifier)
                            .setObjectType(snapshotType);
                    // Removes volatile objects of the given snapshot type under this parent and
                    // identifier. Any exception is logged and swallowed, so the lock is still
                    // released and the caller continues.
                    volatileObjectService.removeVolatileObjects(removeRequest);
                } catch (Exception e) {
                    alerter.error(e);
                }
            } else {
                alerter.l7warn(Lang.get("services.jobrunner.jo.action.preconditions.skip.temporary.snapshot.removal"));
            }
        } finally {
            // Only a granted lock is released, by its uuid; a refused lock, or one never obtained,
            // needs no release.
            if (lockResult != null && lockResult.granted()) {
                // Release the lock if it was granted
                lockService.unlock(lockResult.getUuid());
            }
        }
    }

    /**
     * Raises the event at error severity under the job-execution source. The generic bound accepts
     * only events that are both BasicEvent and JobAware.
     */
    private <T extends BasicEvent & JobAware> void alarm(T event) {
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    /**
     * Both describe overloads take the hypervisor type from the job; this one passes no source vid
     * to the rendering service.
     */
    private JobTypeDescriptor describe(ACTIVITY activity, Job job) {
        return eventRenderingService.describe(activity, job.getHvType());
    }

    private JobTypeDescriptor describe(ACTIVITY activity, Job job, String sourceVid) {
        return eventRenderingService.describe(activity, job.getHvType(), sourceVid);
    }
}
