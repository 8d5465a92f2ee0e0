/*
 * Takes, checks, refreshes, replaces and drops exclusive locks that guard job edits and merges,
 * going through the shared lock service and turning every failure into a JobServiceException. A
 * stopped job is locked as the job object itself. A running job is locked under a string key built
 * from its id, so the two kinds of lock sit on different keys. Callers keep the uuid or LockResult
 * they get back. They pass the uuid, the job id and the running flag to the refresh, check and
 * replace methods, and the flag decides which of the two keys those methods address.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.version.VersionService;

import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class ManageJobLockingOperation extends AbstractJobManagementOperation {

    /**
     * Owner shown for locks on running jobs; its label is resolved through Lang once, when the
     * class is initialised.
     */
    private static final LockOwner LOCK_OWNER_RUNNING_JOB = LockOwner.create(Lang.get("services.job.lock.job.running"));

    /**
     * Prefix of the lock key for a running job, so job 42 is locked under JOB_RUNNING_42.
     */
    private static final String JOB_RUNNING_IDENTIFIER_PREFIX = "JOB_RUNNING_";

    /**
     * Lock job for editing
     */
    public String lockJobForEditing(Job job) throws JobServiceException {
        try {
            // The lock is taken on the job object with reason EDIT, and its lease value is 15_000
            // in production mode and 50 otherwise.
            LockResult lr = lockService.lock(VersionService.isProductionMode() ?
                    LockRequest.exclusive(job, DEFAULT_LOCK_OWNER, 15_000L, true, LockingConstants.LOCK_REASON.EDIT) :
                    LockRequest.exclusive(job, DEFAULT_LOCK_OWNER, 50L, true, LockingConstants.LOCK_REASON.EDIT)
            );
            // When the lock is refused, the message names the activity holding it, as reported by
            // LockUtils.
            if (lr.notGranted()) {
                throw new JobServiceException(Lang.get("services.job.cant.lock2", LockUtils.getBlockingActivity(lr,
                        gr)));
            }
            // Only the uuid is returned; it is the handle that refreshExclusiveLock, isLocked,
            // replaceTimedLock and dropLock expect.
            return lr.getUuid();
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Lock currently running job for editing
     */
    public String lockRunningJobForEditing(Long id) throws JobServiceException {
        try {
            // The lease is 15_000 whatever the mode, and the reason EDIT_RUNNING_JOB is what
            // isLockRunningJobForEditing looks for.
            LockResult lr = lockService.lock(LockRequest.exclusive(
                    getJobRunningLockIdentifier(id), LOCK_OWNER_RUNNING_JOB, 15_000L,
                    LockingConstants.LOCK_REASON.EDIT_RUNNING_JOB));

            if (lr.notGranted()) {
                throw new JobServiceException(
                        Lang.get("services.job.cant.lock3", LockUtils.getBlockingActivity(lr, gr))
                );
            }

            return lr.getUuid();
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    public boolean isLockRunningJobForEditing(Long id) throws JobServiceException {
        try {
            // The request is built only to learn the type and id of the running-job key; no owner
            // or lease is given and no lock is taken.
            LockRequest lockRequest = LockRequest.exclusive(
                    getJobRunningLockIdentifier(id), null, null
            );

            Collection<LockingConstants.LOCK_REASON> lockReasons = lockService
                    .getLockedStatus(lockRequest.getType(), lockRequest.getId()).getLockReasons();

            // Only an edit lock counts, so a merge lock on the same running job, which carries
            // MERGE_JOB, yields false.
            return lockReasons.contains(LockingConstants.LOCK_REASON.EDIT_RUNNING_JOB);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /***
     *
     * @param uuid lock id to refresh
     * @param id job id
     * @param isEditRunningJob whether the lock is held on the running job
     * @return uuid of the refreshed lock
     * @throws JobServiceException if the lock could not be refreshed
     */
    public String refreshExclusiveLock(String uuid, Long id, boolean isEditRunningJob) throws JobServiceException {
        try {
            // By default the lock is addressed by the job resource type and the job id itself.
            long lockId = id;
            HasTypeId type = ResourceConstants.TYPE.JOB;
            if (isEditRunningJob) {
                // A running-job lock is addressed instead by the dummy object type and the hash
                // code of its JOB_RUNNING_ key, e.g. the hash of JOB_RUNNING_42 for job 42.
                lockId = getJobRunningLockIdentifier(id).hashCode();
                type = LockRequest.DUMMY_OBJECT_TYPE.DUMMY_OBJECT;
            }
            // The refreshed lease is 15_000 in production mode and 100 otherwise; a null result
            // and a refused result both count as failure.
            LockResult result = lockService.refresh(uuid, type, lockId,
                    LockService.LOCK_TYPE.EXCLUSIVE, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.EDIT,
                    VersionService.isProductionMode() ? 15_000L : 100L, null);
            if (result == null || !result.granted()) {
                throw new JobServiceException(Lang.get("services.job.cant.refresh.lock"));
            }
            return result.getUuid();
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Drop lock
     */
    public void dropLock(String uuid) throws JobServiceException {
        try {
            // The lock is released by uuid alone, whichever method took it.
            lockService.unlock(uuid);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    public boolean isLocked(String uuid, Long id, boolean isRunningJob) throws JobServiceException {
        try {
            long lockId = id;
            HasTypeId type = ResourceConstants.TYPE.JOB;
            // Same key choice as refreshExclusiveLock; the answer comes from the lock service for
            // that uuid and key.
            if (isRunningJob) {
                lockId = getJobRunningLockIdentifier(id).hashCode();
                type = LockRequest.DUMMY_OBJECT_TYPE.DUMMY_OBJECT;
            }

            return lockService.isLocked(uuid, type, lockId);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /***
     *
     * @param uuid lock id to replace
     * @param id job id
     * @param isEditRunningJob whether the lock is held on the running job
     * @return result of the replaced lock
     * @throws JobServiceException if the lock could not be replaced
     */
    public LockResult replaceTimedLock(String uuid, Long id, boolean isEditRunningJob) throws JobServiceException {
        try {
            long lockId = id;
            HasTypeId type = ResourceConstants.TYPE.JOB;
            if (isEditRunningJob) {
                lockId = getJobRunningLockIdentifier(id).hashCode();
                type = LockRequest.DUMMY_OBJECT_TYPE.DUMMY_OBJECT;
            }
            // Unlike refreshExclusiveLock, the result is returned as it comes, granted or not, so
            // the caller has to check it.
            LockResult result = lockService.replaceTimedLock(uuid, type, lockId,
                    LockService.LOCK_TYPE.EXCLUSIVE, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.EDIT);
            return result;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Joins the fixed prefix and the id into the running-job key; a null id gives
     * JOB_RUNNING_null.
     */
    private static String getJobRunningLockIdentifier(Long id) {
        return JOB_RUNNING_IDENTIFIER_PREFIX + id;
    }

    /**
     * Same lease values as lockJobForEditing, but with reason MERGE_JOB, and it returns the whole
     * LockResult rather than only its uuid.
     */
    public LockResult lockJobForMerging(Job job) throws JobServiceException {
        try {
            LockResult lr = lockService.lock(VersionService.isProductionMode() ?
                    LockRequest.exclusive(job, DEFAULT_LOCK_OWNER, 15_000L, true, LockingConstants.LOCK_REASON.MERGE_JOB) :
                    LockRequest.exclusive(job, DEFAULT_LOCK_OWNER, 50L, true, LockingConstants.LOCK_REASON.MERGE_JOB)
            );
            if (lr.notGranted()) {
                throw new JobServiceException(Lang.get("services.job.cant.lock5", LockUtils.getBlockingActivity(
                        lr, gr)));
            }
            return lr;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Lock currently running job for merging
     */
    public LockResult lockRunningJobForMerging(Long id) throws JobServiceException {
        try {
            // Same key and lease as lockRunningJobForEditing but with reason MERGE_JOB, so
            // isLockRunningJobForEditing does not report this lock.
            LockResult lr = lockService.lock(LockRequest.exclusive(
                    getJobRunningLockIdentifier(id), LOCK_OWNER_RUNNING_JOB, 15_000L,
                    LockingConstants.LOCK_REASON.MERGE_JOB));

            if (lr.notGranted()) {
                throw new JobServiceException(
                        Lang.get("services.job.cant.lock4", LockUtils.getBlockingActivity(lr, gr))
                );
            }

            return lr;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

}
