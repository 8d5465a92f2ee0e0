/*
 * Builds the error notification for one backup repository with no reason attached. The repository
 * name fills both the title and the description, and the event is persisted rather than transient.
 */
package com.company.product.services.selfbackup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "9981CBE738C74C47BE8C4532EF1C8107",
        id = "error137",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError137 extends AbstractEvent {
    // The br argument must be non-null, because getName is called on it for both keys.
    public EventError137(BackupRepository br) {
        this.setL7Title("notification.error137.title", br.getName());
        this.setL7Description("notification.error137.text", br.getName());
    }
}
