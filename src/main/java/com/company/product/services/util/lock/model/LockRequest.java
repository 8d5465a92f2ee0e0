/*
 * Describes one lock acquisition for the lock service to act on; every field is final and is set
 * only through the static factories. Object-based factories take the type from the inventory type
 * service and the id from the object. String-based ones map the key to the dummy type and a
 * hash-derived id. Each factory fixes the lock mode and chooses which of expiry, retry policy and
 * thread binding the caller may set; the rest fall back to null or true.
 */
package com.company.product.services.util.lock.model;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockService.LOCK_TYPE;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;

/**
 * One object to lock, with the lock mode, owner and reason. Objects are named by inventory type
 * and id; a plain string key is locked under the dummy type, with the key's hash code as id.
 *
 * Expiry is given in milliseconds from the moment of locking; null never expires. The retry
 * policy is null for the lock service's default.
 */
public class LockRequest {

    /**
     * The type string keys are locked under.
     */
    public enum DUMMY_OBJECT_TYPE implements HasTypeId {
        DUMMY_OBJECT;

        @Override
        public Long getTypeUuid() {
            // Derived from the String hash of getValue(), so it is the same in every run, because
            // the language fixes how String.hashCode is computed.
            return (long) getValue().hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }

        public String getValue() {
            return "LOCK_" + name();
        }
    }

    /**
     * Together with id, names the object being locked.
     */
    private final HasTypeId type;
    private final Long id;
    private final LOCK_TYPE lockType;
    private final LockOwner owner;
    private final Long expires;
    private final boolean bindToThread;
    private final LockRetryPolicy retryPolicy;
    private final LOCK_REASON lockReason;
    /**
     * Every factory passes false, so no request built here is silent.
     */
    private final boolean silent;

    private LockRequest(HasTypeId type, Long id, LOCK_TYPE lockType, LockOwner owner, @N Long expires,
                        boolean bindToThread, @N LockRetryPolicy retryPolicy, LOCK_REASON lockReason, boolean silent) {
        this.type = type;
        this.id = id;
        this.lockType = lockType;
        this.owner = owner;
        this.expires = expires;
        this.bindToThread = bindToThread;
        this.retryPolicy = retryPolicy;
        this.lockReason = lockReason;
        this.silent = silent;
    }

    /**
     * The type comes from the instance's inventory type info, not from a class the caller names.
     */
    private static HasTypeId typeOf(Identifiable object) {
        return InventoryTypeService.getTypeInfoFromInstance(object).getType();
    }

    private static Long idOf(String identifier) {
        // A null key throws NullPointerException, and two different keys with equal hash codes get
        // the same id and therefore name the same object.
        return (long) identifier.hashCode();
    }

    private static LockRetryPolicy retry(int count, int delay) {
        // Count and delay are passed on unchanged; the third argument stays null for every policy
        // built here.
        return new LockRetryPolicy(count, delay, null);
    }

    public static LockRequest exclusive(HasTypeId type, Long id, LockOwner owner, boolean bindToThread, LOCK_REASON lockReason) {
        // No expiry and no retry policy; the caller decides thread binding.
        return new LockRequest(type, id, LOCK_TYPE.EXCLUSIVE, owner, null, bindToThread, null, lockReason, false);
    }

    public static LockRequest exclusive(Identifiable object, LockOwner owner, boolean bindToThread, LOCK_REASON lockReason) {
        return exclusive(typeOf(object), object.getId(), owner, bindToThread, lockReason);
    }

    public static LockRequest exclusive(Identifiable object, LockOwner owner, Long expires, boolean bindToThread, LOCK_REASON lockReason) {
        // The only object-based form that takes an expiry.
        return new LockRequest(typeOf(object), object.getId(), LOCK_TYPE.EXCLUSIVE, owner, expires, bindToThread, null, lockReason, false);
    }

    public static LockRequest exclusive(Identifiable object, LockOwner owner, boolean bindToThread, int retryCount, int retryDelay, LOCK_REASON lockReason) {
        // Same as the four-argument object form, plus a retry policy built from count and delay.
        return new LockRequest(typeOf(object), object.getId(), LOCK_TYPE.EXCLUSIVE, owner, null, bindToThread, retry(retryCount, retryDelay), lockReason, false);
    }

    public static LockRequest exclusive(String identifier, LockOwner owner, LOCK_REASON lockReason) {
        // String keys bind to the thread unless the six-argument retry overload says otherwise.
        return new LockRequest(DUMMY_OBJECT_TYPE.DUMMY_OBJECT, idOf(identifier), LOCK_TYPE.EXCLUSIVE, owner, null, true, null, lockReason, false);
    }

    public static LockRequest exclusive(String identifier, LockOwner owner, Long expires, LOCK_REASON lockReason) {
        // A null expiry makes this the same as the three-argument form.
        return new LockRequest(DUMMY_OBJECT_TYPE.DUMMY_OBJECT, idOf(identifier), LOCK_TYPE.EXCLUSIVE, owner, expires, true, null, lockReason, false);
    }

    public static LockRequest exclusive(String identifier, LockOwner owner, int retryCount, int retryDelay, LOCK_REASON lockReason) {
        return exclusive(identifier, owner, retryCount, retryDelay, lockReason, true);
    }

    public static LockRequest exclusive(String identifier, LockOwner owner, int retryCount, int retryDelay, LOCK_REASON lockReason, boolean bindToThread) {
        return new LockRequest(DUMMY_OBJECT_TYPE.DUMMY_OBJECT, idOf(identifier), LOCK_TYPE.EXCLUSIVE, owner, null, bindToThread, retry(retryCount, retryDelay), lockReason, false);
    }

    public static LockRequest shared(Identifiable object, LockOwner owner, LOCK_REASON lockReason) {
        // Shared locks on objects bind to the thread by default.
        return shared(object, owner, true, lockReason);
    }

    public static LockRequest shared(Identifiable object, LockOwner owner, boolean bindToThread, LOCK_REASON lockReason) {
        return new LockRequest(typeOf(object), object.getId(), LOCK_TYPE.SHARED, owner, null, bindToThread, null, lockReason, false);
    }

    public static LockRequest shared(Identifiable object, LockOwner owner, boolean bindToThread, int retryCount, int retryDelay, LOCK_REASON lockReason) {
        // The only shared form with a retry policy; no shared request built here has an expiry.
        return new LockRequest(typeOf(object), object.getId(), LOCK_TYPE.SHARED, owner, null, bindToThread, retry(retryCount, retryDelay), lockReason, false);
    }

    public HasTypeId getType() {
        return type;
    }

    public Long getId() {
        return id;
    }

    public LockService.LOCK_TYPE getLockType() {
        return lockType;
    }

    public LockOwner getOwner() {
        return owner;
    }

    public Long getExpires() {
        return expires;
    }

    public boolean isBindToThread() {
        return bindToThread;
    }

    public LockRetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public LOCK_REASON getLockReason() {
        return lockReason;
    }

    public boolean isSilent() {
        return silent;
    }
}
