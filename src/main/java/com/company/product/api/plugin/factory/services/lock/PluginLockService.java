/*
 * Lets a plugin lock host items by uuid. A granted LockResponse carries a LockHolder, which is
 * later wrapped in an UnlockRequest to release those same locks.
 */
package com.company.product.api.plugin.factory.services.lock;

import com.company.product.api.plugin.factory.services.lock.call.LockRequest;
import com.company.product.api.plugin.factory.services.lock.call.LockResponse;

/**
 * Host locks on items (repositories, backup objects) that a plugin takes while it works.
 */
public interface PluginLockService {

    /**
     * Locks all items or none; an empty response (no holder) means the lock was not granted.
     */
    LockResponse lock(LockRequest request);

    void unlock(UnlockRequest request);
}
