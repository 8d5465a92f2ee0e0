/*
 * Transient event built when a lock is released. It describes the object, the lock type, the owner
 * and the remaining reference count. The message key differs by whether the lock was deleted or
 * only lost a reference.
 */
package com.company.product.services.util.lock.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.model.LockMetadata;
import com.company.product.services.util.lock.model.LockResult;

/**
 * Raised when a lock is released; wasDeleted is false while an exclusive lock still has
 * references.
 */
@EventObject(
        uuid = "4E6F1C2A8B3D4F5E9A0B1C2D3E4F5A61",
        id = "lock.object.unlocked",
        isTransient = true,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR }
)
public class ObjectUnlockedEvent extends AbstractEvent {

    private final LockMetadata lockMetadata;

    public ObjectUnlockedEvent(LockMetadata lockMetadata, boolean wasDeleted) {
        this.lockMetadata = lockMetadata;
        LockResult lr = lockMetadata.getLockResult();
        setL7Title("event.lock.object.unlocked.title");
        // Unlike the locked event, the owner comes from the lock result, and the reference count
        // is passed as an int rather than as text.
        setL7Description(wasDeleted ? "event.lock.object.unlocked.text" : "event.lock.object.unlocked.text.ref",
                String.valueOf(lr.getType()), String.valueOf(lr.getId()), String.valueOf(lr.getLockType()),
                lr.getOwner() == null ? Lang.get("common.na") : lr.getOwner().getName(), lockMetadata.getRefCount());
    }

    public LockMetadata getLockMetadata() {
        return lockMetadata;
    }
}
