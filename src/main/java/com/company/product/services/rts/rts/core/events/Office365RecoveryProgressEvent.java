/*
 * Reports how many items an Office 365 recovery has restored so far. One instance can be updated
 * in place through setRecoveredItem, which rewrites the description each time.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
    uuid = "8A9E9ED760BBF2D00160BBF47BC80005",
    id = "rts.office365.recovery.progress",
    isTransient = true,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR }
)
public class Office365RecoveryProgressEvent extends AbstractEvent
{
    private String operationUuid;
    private String backupObjectName;
    // Volatile so that a count written by one thread is seen by other threads calling
    // getRecoveredItem.
    private volatile long recoveredItem;

    public Office365RecoveryProgressEvent(String _operationUuid, long _recoveredItem,
            String _backupObjectName
    ) {
        operationUuid = _operationUuid;
        // backupObjectName must be assigned before setRecoveredItem runs below, because that
        // method reads it when building the description.
        backupObjectName = _backupObjectName;

        setL7Title("activity.recovery.office365.progress.title");
        setRecoveredItem(_recoveredItem);
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public void setRecoveredItem(long _recoveredItem) {
        recoveredItem = _recoveredItem;
        // For example, a count of 250 makes the description arguments the stored name and 250.
        setL7Description("activity.recovery.office365.progress.text", backupObjectName,
            _recoveredItem);
    }

    public long getRecoveredItem() {
        return recoveredItem;
    }
}
