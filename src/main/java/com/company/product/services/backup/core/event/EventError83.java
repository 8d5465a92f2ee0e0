/*
 * Builds the non-transient error83 notification for a backup repository, with its name as the sole
 * argument of both title and description, and stores its id in lParam inherited from
 * AbstractRepositoryEvent.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(uuid = "8A9E9EF03F18B070013F18B070670012",
        id    = "error83",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventError83 extends AbstractRepositoryEvent {

    public EventError83(BackupRepository br) {

        setL7Title("notification.error83.title", br.getName());
        setL7Description("notification.error83.text", br.getName());
        lParam = br.getId();
    }
}
