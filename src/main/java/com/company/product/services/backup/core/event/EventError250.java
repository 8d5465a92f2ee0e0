/*
 * Builds a critical error event for a backup repository. It carries the desired name in both title
 * and description and records the id in the inherited lParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(
    uuid = "8A9E9EF23GO8C63D013DB5CF6CBF0290",
    id = "error250",
    isTransient = false,
    isCritical = true,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventError250 extends AbstractRepositoryEvent {
    public EventError250(BackupRepository br) {
        setL7Title("notification.error250.title", br.getNameDesired());
        setL7Description("notification.error250.text", br.getNameDesired());
        lParam = br.getId();
    }

}
