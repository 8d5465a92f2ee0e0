/*
 * Gives exclusive access to one replica virtual machine by wrapping the lock service in the plugin
 * Lock interface. The identifier and owner are fixed at construction. lock asks for an exclusive
 * lock with retries and keeps the result, which unlock later passes back to the service. unlock
 * therefore expects lock to have succeeded first.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;

public class ReplicaExclusiveLock implements Lock {

    private LockService lockService;
    private LockResult lockResult;
    private LockingConstants.LOCK_REASON lockReason;
    /**
     * The retry count and delay are passed unchanged to LockRequest.exclusive, which handles the
     * waiting between attempts.
     */
    private final static int RETRY_COUNT = 180;
    private final static int RETRY_DELAY = 10000;
    private String lockIdentifier;
    private LockOwner lockOwner;

    public static ReplicaExclusiveLock createLock(LockService lockService, VirtualMachine replica, LockingConstants.LOCK_REASON lockReason, LockOwner lockOwner) {
        return new ReplicaExclusiveLock(lockService, replica, lockReason, lockOwner);
    }

    public ReplicaExclusiveLock(LockService lockService, VirtualMachine replica, LockingConstants.LOCK_REASON lockReason, LockOwner lockOwner) {
        this.lockService = lockService;
        this.lockIdentifier = getLockIdentifier(replica);
        this.lockReason = lockReason;
        this.lockOwner = lockOwner;
    }

    /**
     * assertLocked turns a failed result into LockServiceException, which is rethrown as the
     * plugin LockException. lockResult is stored only after that check passes.
     */
    public void lock() throws LockException {
        LockRequest lockRequest = LockRequest.exclusive(lockIdentifier, lockOwner, RETRY_COUNT, RETRY_DELAY, lockReason);
        LockResult lockResult = lockService.lock(lockRequest);
        try {
            LockUtils.assertLocked(lockResult);
        } catch (LockServiceException e) {
            throw new LockException(e);
        }
        this.lockResult = lockResult;
    }

    /**
     * Releases using the stored result, so it relies on a lock call that succeeded earlier.
     */
    public void unlock() {
        lockService.unlock(lockResult);
    }

    /**
     * The fixed prefix plus the replica's vid makes every lock for the same replica use the same
     * identifier, so those locks contend with each other.
     */
    private String getLockIdentifier(VirtualMachine replica) {
        return new StringBuilder("REPLICA_EXCLUSIVE_LOCK_").append(InventoryTypeService.toVid(replica)).toString();
    }
}
