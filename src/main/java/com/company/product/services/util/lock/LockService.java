/*
 * Declares the locking contract: taking shared or exclusive locks on entities named by type and ID
 * or by an Identifiable, querying and refreshing those locks, and releasing them by result,
 * container or lock UUID.
 */
package com.company.product.services.util.lock;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockRetryPolicy;
import com.company.product.services.util.lock.model.LockedStatus;

import java.util.Collection;
import java.util.List;

public interface LockService {

    /**
     * Interface fields are implicitly public static final; these defaults pair a retry delay with
     * a retry count.
     */
    public int DEFAULT_RETRY_DELAY = 2000;
    public int DEFAULT_RETRY_COUNT = 3;

    public enum LOCK_TYPE {
        SHARED,
        EXCLUSIVE
    }

    public LockResult lock(LockRequest lockRequest);
    /**
     * Lists of requests and collections of IDs come back as one LockContainer, while a single
     * target comes back as a LockResult.
     */
    public LockContainer lock(List<LockRequest> lockRequests,@N LockRetryPolicy retryPolicy);

    public LockResult lock(HasTypeId type, Long id, LOCK_TYPE lockType, LockOwner owner, LOCK_REASON lockReason, @N Long timeout);

    public LockResult lock(Identifiable obj, LOCK_TYPE lockType, LockOwner owner, LOCK_REASON lockReason, @N Long timeout);

    /**
     * These overloads take no LOCK_TYPE or timeout argument.
     */
    public LockResult lock(Identifiable obj, LockOwner owner, LOCK_REASON lockReason);

    public LockContainer lock(HasTypeId type, Collection<Long> uuids, LockOwner owner, LOCK_REASON lockReason);

    public LockResult lock(HasTypeId type, Long uuid, LockOwner owner, LOCK_REASON lockReason);


    public boolean isLocked(HasTypeId type, Long uuid);

    public boolean isLocked(Identifiable obj);

    /**
     * Takes an owner UUID string in addition to the type and ID, unlike the other isLocked
     * overloads.
     */
    public boolean isLocked(String lockOwnerUuid, HasTypeId type, Long uuid);

    public boolean isLockedShared(HasTypeId type, Long uuid);

    public boolean isLockedShared(Identifiable obj);

    public boolean isLockedExclusive(HasTypeId type, Long uuid);

    public boolean isLockedExclusive(Identifiable obj);

    public LockedStatus getLockedStatus(HasTypeId type, Long uuid);

    public LockedStatus getLockedStatus(Identifiable obj);


    public LockResult refresh(String lockedUuid, HasTypeId type, Long uuid, LOCK_TYPE lockType, LockOwner owner, LOCK_REASON lockReason, @N Long timeout, @N LockRetryPolicy retryPolicy);

    public LockResult replaceTimedLock(@N String lockedUuid, HasTypeId type, Long uuid, LOCK_TYPE lockType, LockOwner owner, LOCK_REASON lockReason);


    /**
     * Release can start from the LockResult or LockContainer returned by lock, a collection of
     * results, or bare lock UUID strings.
     */
    public void unlock(LockResult lockResult);

    public void unlock(LockContainer lockContainer);

    public void unlock(Collection<LockResult> lockResults);

    public void unlockByUuid(Collection<String> lockUuids);

    public void unlock(String lockUuid);


    /**
     * Looks up a LockResult by entity or by type and ID instead of acquiring a lock.
     */
    public LockResult getLockedResult(Identifiable obj);

    public LockResult getLockedResult(HasTypeId type, Long uuid);
}
