/*
 * Carries the LockHolder returned by a granted lock back to PluginLockService.unlock, so the host
 * knows which locks to release.
 */
package com.company.product.api.plugin.factory.services.lock;

import com.company.product.api.plugin.factory.services.lock.call.LockHolder;

public class UnlockRequest {

    private final LockHolder lockHolder;

    public UnlockRequest(LockHolder lockHolder) {
        this.lockHolder = lockHolder;
    }

    public LockHolder getLockHolder() {
        return lockHolder;
    }
}
