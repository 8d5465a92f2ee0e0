/*
 * The result of PluginLockService.lock. The no-argument constructor builds the refused form, whose
 * getLockHolder returns null.
 */
package com.company.product.api.plugin.factory.services.lock.call;

/**
 * Holds the granted locks, or nothing when the lock was refused.
 */
public class LockResponse {

    private final LockHolder lockHolder;

    public LockResponse() {
        this(null);
    }

    public LockResponse(LockHolder lockHolder) {
        this.lockHolder = lockHolder;
    }

    public LockHolder getLockHolder() {
        return lockHolder;
    }

}
