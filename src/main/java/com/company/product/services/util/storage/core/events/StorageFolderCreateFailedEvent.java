/*
 * Describes a failed creation of a storage data folder: the title and description are message
 * keys, and the folder path is passed as the description's parameter.
 */
package com.company.product.services.util.storage.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Non-transient event with a fixed identifier, allowed at info, warning and error severity.
 */
@EventObject(
        uuid = "2C9050824468AC8801446A9FB9840002",
        id = "storage.data.dir.create.failed",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class StorageFolderCreateFailedEvent extends AbstractEvent {
    public StorageFolderCreateFailedEvent(String path) {
        setL7Title("event.storage.data.dir.create.failed.title");
        setL7Description("event.storage.data.dir.create.failed.text", path);
    }
}
