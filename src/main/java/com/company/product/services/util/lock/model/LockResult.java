/*
 * Records the outcome of one lock request: whether it was granted, the locked item as type plus
 * id, the lock type, owner and reason, and for a rejection the first lock that blocked it. Objects
 * are built only through the static rejectLock and acceptLock factories, which share the private
 * constructor, and each one gets its own random UUID string. Callers branch on granted or
 * notGranted and can test the reason with isOneOf.
 */
package com.company.product.services.util.lock.model;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockService.LOCK_TYPE;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;

import java.util.UUID;

public class LockResult implements Lock {
    private boolean success;
    private BlockingLockInfo firstBlockingLockInfo;
    private HasTypeId type;
    private Long id;
    private LOCK_TYPE lockType;

    private String uuid;

    private LockOwner owner;
    private LOCK_REASON lockReason;

    /**
     * Unlike acceptLock, this takes the id before the lock type, so arguments must be ordered to
     * match; success is stored as false.
     */
    public static LockResult rejectLock(HasTypeId type, Long id, LOCK_TYPE lockType, LockOwner owner, LOCK_REASON lockReason, BlockingLockInfo firstBlockingLockInfo) {
        return new LockResult(owner, type, lockType, id, false, lockReason, firstBlockingLockInfo);
    }

    /**
     * Grants with a null reason, so isOneOf on the result always returns false.
     */
    public static LockResult acceptLock(HasTypeId type, LOCK_TYPE lockType, Long id, LockOwner lockOwner) {
        return acceptLock(type, lockType, id, lockOwner, null);
    }

    public static LockResult acceptLock(HasTypeId type, LOCK_TYPE lockType, Long id, LockOwner lockOwner, LOCK_REASON lockReason) {
        // An accepted result never carries blocking lock info.
        return new LockResult(lockOwner, type, lockType, id, true, lockReason, null);
    }

    private LockResult(LockOwner owner, HasTypeId type, LOCK_TYPE lockType, Long id, boolean success, LOCK_REASON lockReason, BlockingLockInfo firstBlockingLockInfo) {
        this.owner = owner;
        this.firstBlockingLockInfo = firstBlockingLockInfo;
        this.type = type;
        this.lockType = lockType;
        this.id = id;
        this.success = success;
        // A fresh UUID per object, so two results for the same item and owner still differ by
        // uuid.
        this.uuid = UUID.randomUUID().toString();
        this.lockReason = lockReason;
    }

    /**
     * Compares the stored reason by identity against each argument in turn; a null stored reason
     * or an empty argument list gives false, and if the reason is A then isOneOf(B, A) returns
     * true on the second element.
     */
    public boolean isOneOf(LOCK_REASON... reasons) {
        if (lockReason == null) {
            return false;
        }
        for (LOCK_REASON reason : reasons) {
            if (lockReason == reason) {
                return true;
            }
        }
        return false;
    }

    public LOCK_TYPE getLockType() {
        return lockType;
    }

    public LockOwner getOwner() {
        return owner;
    }

    /**
     * Exclusive means writer; calling equals on the constant makes a null lock type return false
     * instead of throwing.
     */
    public boolean isWriterLock() {
        return LockService.LOCK_TYPE.EXCLUSIVE.equals(this.lockType);
    }

    public String getUuid() {
        return uuid;
    }

    public Long getId() {
        return id;
    }

    public HasTypeId getType() {
        return type;
    }

    @Override
    public boolean granted() {
        return success;
    }

    @Override
    public boolean notGranted() {
        return !success;
    }

    @Override
    public BlockingLockInfo getFirstBlockingLockInfo() {
        return firstBlockingLockInfo;
    }

    public LOCK_REASON getLockReason() {
        return lockReason;
    }

    @Override
    public String toString() {
        return "LockResult{" +
                "success=" + success +
                ", firstBlockingLockInfo=" + firstBlockingLockInfo +
                ", type=" + type +
                ", id=" + id +
                ", lockType=" + lockType +
                ", uuid='" + uuid + '\'' +
                ", owner=" + owner +
                ", lockReason=" + lockReason +
                '}';
    }
}
