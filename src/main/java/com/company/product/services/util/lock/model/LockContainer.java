/*
 * Immutable holder of a list of lock results plus the blocker that refused the request. Being
 * granted depends only on the blocker being null, never on the list.
 */
package com.company.product.services.util.lock.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Outcome of locking several objects at once. Locking is all or nothing: a granted container
 * holds every lock, a refused one holds none and names what blocked it.
 */
public class LockContainer implements Lock {
    private final List<LockResult> locks;
    private final BlockingLockInfo firstBlockingLockInfo;

    public LockContainer(List<LockResult> locks, BlockingLockInfo firstBlockingLockInfo) {
        // A null list is stored as an empty list, so getLocks never returns null.
        this.locks = locks == null ? Collections.emptyList() : locks;
        this.firstBlockingLockInfo = firstBlockingLockInfo;
    }

    /**
     * Joins the granted locks of the given containers into one granted container, so they can be
     * released together. Null containers and refused ones add nothing.
     */
    public static LockContainer mergeSuccessfulLocks(LockContainer... containers) {
        List<LockResult> merged = new ArrayList<>();
        for (LockContainer container : containers) {
            if (container != null) {
                for (LockResult lock : container.getLocks()) {
                    if (lock.granted()) {
                        merged.add(lock);
                    }
                }
            }
        }
        // The merged container has no blocker, so it is always granted, even when nothing was
        // merged.
        return new LockContainer(merged, null);
    }

    public List<LockResult> getLocks() {
        return locks;
    }

    public boolean areAllGranted() {
        // A container with no locks and no blocker counts as granted.
        return firstBlockingLockInfo == null;
    }

    @Override
    public boolean granted() {
        return areAllGranted();
    }

    @Override
    public boolean notGranted() {
        return !areAllGranted();
    }

    @Override
    public BlockingLockInfo getFirstBlockingLockInfo() {
        return firstBlockingLockInfo;
    }

    @Override
    public String toString() {
        return "LockContainer{locks=" + locks + ", firstBlockingLockInfo=" + firstBlockingLockInfo + '}';
    }
}
