/*
 * Holds one lock's bookkeeping: the result, the bound thread, silence, the optional expiry and a
 * reference count. The expiry is set in the constructor and again by refresh, and convertToSolid
 * clears it for good. Reference-count calls must pair, and canBeDestroyed reports when every
 * holder has released the lock.
 */
package com.company.product.services.util.lock.model;

import com.company.product.services.core.annotations.N;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;

/**
 * Book-keeping of one granted lock: the result handed to the owner, the thread it is bound to,
 * its expiry and, for exclusive locks taken again by the same thread, a reference count.
 */
public class LockMetadata {
    private final LockResult lockResult;
    private final Long threadId;
    private final boolean silent;
    /**
     * Lifetime in milliseconds, or null for a lock that never expires.
     */
    private Long timeout;
    private DateTime expires;
    /**
     * Starts at 1, counting the first holder.
     */
    private int refCount = 1;

    /**
     * @param timeout  lifetime in milliseconds from now, or null for none
     * @param threadId id of the thread the lock is bound to, or null for an unbound lock
     */
    public LockMetadata(LockResult lockResult, @N Long timeout, @N Long threadId, boolean silent) {
        this.lockResult = lockResult;
        this.threadId = threadId;
        this.silent = silent;
        this.timeout = timeout;
        // Must run after timeout is set, because refresh reads it.
        refresh();
    }

    public LockResult getLockResult() {
        return lockResult;
    }

    public boolean isSilent() {
        return silent;
    }

    /**
     * When the lock expires, or null when it never does.
     */
    public DateTime getExpires() {
        return expires;
    }

    /**
     * Starts the lifetime again from now.
     */
    public void refresh() {
        // For example, timeout 30000 gives an expiry 30 seconds from now. Once convertToSolid has
        // run, refresh always leaves expires null.
        expires = timeout == null ? null : DatetimeUtils.getCurrentDatetime().plus(timeout);
    }

    /**
     * Makes the lock one that never expires.
     */
    public LockMetadata convertToSolid() {
        timeout = null;
        expires = null;
        return this;
    }

    /**
     * True when the lock is bound to the given thread; an unbound lock matches no thread.
     */
    public boolean isSameThread(@N Long tid) {
        // Compared by value with equals, so separately boxed ids still match.
        return threadId != null && threadId.equals(tid);
    }

    public int getRefCount() {
        return refCount;
    }

    public void incRefCount() {
        refCount++;
    }

    public void decRefCount() {
        refCount--;
    }

    public boolean canBeDestroyed() {
        // Uses <= 0 so that a decrement past zero still reports the lock as destroyable.
        return refCount <= 0;
    }

    @Override
    public String toString() {
        return "LockMetadata{lockResult=" + lockResult + ", threadId=" + threadId + ", expires=" + expires
                + ", refCount=" + refCount + '}';
    }
}
