/*
 * Builds a critical error event for a backup repository. It puts the desired name in both title
 * and description and stores the repository id in the inherited lParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(
    uuid = "8A9E9EF23GO8G8UD013DB5CF6CBF0490",
    id = "error266",
    isTransient = false,
    isCritical = true,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventError266 extends AbstractRepositoryEvent {
    public EventError266(BackupRepository br) {
        setL7Title("notification.error266.title", br.getNameDesired());
        setL7Description("notification.error266.text", br.getNameDesired());
        lParam = br.getId();
    }

}
