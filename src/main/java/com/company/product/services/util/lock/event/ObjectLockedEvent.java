/*
 * Transient event built when a lock is granted. Its description has the locked object's type and
 * id, the lock type, the owner name and the reason, all taken from the metadata's lock result.
 * isRecursive chooses the message key, and the metadata stays reachable through the getter.
 */
package com.company.product.services.util.lock.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.model.LockMetadata;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;

/**
 * Raised when a lock is granted, or taken again by the thread that holds it.
 */
@EventObject(
        uuid = "4E6F1C2A8B3D4F5E9A0B1C2D3E4F5A60",
        id = "lock.object.locked",
        isTransient = true,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR }
)
public class ObjectLockedEvent extends AbstractEvent {

    private final LockMetadata lockMetadata;

    // lockMetadata and its lock result must not be null. A null owner is shown as "not available".
    public ObjectLockedEvent(LockMetadata lockMetadata, LockOwner owner, boolean isRecursive) {
        this.lockMetadata = lockMetadata;
        LockResult lr = lockMetadata.getLockResult();
        setL7Title("event.lock.object.locked.title");
        setL7Description(isRecursive ? "event.lock.object.locked.text.recursive" : "event.lock.object.locked.text",
                String.valueOf(lr.getType()), String.valueOf(lr.getId()), String.valueOf(lr.getLockType()),
                owner == null ? Lang.get("common.na") : owner.getName(), String.valueOf(lr.getLockReason()));
    }

    public LockMetadata getLockMetadata() {
        return lockMetadata;
    }
}
