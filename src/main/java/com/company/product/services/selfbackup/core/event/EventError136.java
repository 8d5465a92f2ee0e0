/*
 * Builds the error notification tied to one backup repository. The title gets the repository name,
 * and the description gets what getReason returns for the given reason. The event is persisted
 * rather than transient.
 */
package com.company.product.services.selfbackup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "187F8FD28303466B8AED151964E22C38",
        id = "error136",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError136 extends AbstractEvent {
    // The repository name goes only into the title and the reason only into the description, so
    // the two text keys take one different argument each.
    public EventError136(BackupRepository br, String reason) {
        this.setL7Title("notification.error136.title", br.getName());
        this.setL7Description("notification.error136.text", getReason(reason));
    }
}
