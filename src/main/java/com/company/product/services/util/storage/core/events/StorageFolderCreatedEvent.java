/*
 * Describes a newly created storage data folder: the title and description are message keys, and
 * the folder path is passed as the description's parameter.
 */
package com.company.product.services.util.storage.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Same severities and non-transient setting as the failure event, under its own identifier.
 */
@EventObject(
        uuid = "2C9050824468AC8801446AA0E1E00003",
        id = "storage.data.dir.created",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class StorageFolderCreatedEvent extends AbstractEvent {
    public StorageFolderCreatedEvent(String path) {
        setL7Title("event.storage.data.dir.created.title");
        setL7Description("event.storage.data.dir.created.text", path);
    }
}
