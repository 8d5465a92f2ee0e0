/*
 * Read-only view of an item's lock state: whether shared and exclusive locks are held, plus the
 * reasons behind them. The reasons collection is kept exactly as passed in, so later changes to it
 * by the caller show through getLockReasons.
 */
package com.company.product.services.util.lock.model;

import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;

import java.util.Collection;

public class LockedStatus {
    private boolean shared;
    private boolean exclusive;
    private Collection<LOCK_REASON> lockReasons;

    public LockedStatus(boolean shared, boolean exclusive, Collection<LOCK_REASON> lockReasons) {
        this.shared = shared;
        this.exclusive = exclusive;
        this.lockReasons = lockReasons;
    }

    public boolean isShared() {
        return shared;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public Collection<LOCK_REASON> getLockReasons() {
        return lockReasons;
    }
}
