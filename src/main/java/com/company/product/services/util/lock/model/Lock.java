/*
 * Common view of single and multi-object lock outcomes, used by the LockUtils helpers.
 */
package com.company.product.services.util.lock.model;

/**
 * Outcome of a lock attempt, for one object or several at once.
 */
public interface Lock {

    boolean granted();

    boolean notGranted();

    /**
     * The lock that kept this attempt from being granted, or null.
     */
    BlockingLockInfo getFirstBlockingLockInfo();
}
