/*
 * Immutable pair of owner and reason that a refused lock reports. Either value may be null, and
 * LockUtils shows a null as "not available".
 */
package com.company.product.services.util.lock.model;

import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;

/**
 * Owner and reason of the lock that blocked a lock attempt.
 */
public class BlockingLockInfo {
    private final LockOwner lockOwner;
    private final LOCK_REASON lockReason;

    public BlockingLockInfo(LockOwner lockOwner, LOCK_REASON lockReason) {
        this.lockOwner = lockOwner;
        this.lockReason = lockReason;
    }

    public LockOwner getLockOwner() {
        return lockOwner;
    }

    public LOCK_REASON getLockReason() {
        return lockReason;
    }

    @Override
    public String toString() {
        return "BlockingLockInfo{lockOwner=" + lockOwner + ", lockReason=" + lockReason + '}';
    }
}
