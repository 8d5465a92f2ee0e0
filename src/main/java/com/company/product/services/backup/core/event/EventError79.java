/*
 * Builds the non-transient error79 notification for a BackupService.REPO_ACTION on a backup
 * repository, with the same arguments as EventError78 under its own keys and uuid. The title is
 * the action text from the inherited getDescription followed by the repository name. The
 * description gives the InventoryTypeService.toVid value and name. lParam, inherited from
 * AbstractRepositoryEvent, gets the repository id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A9E9EF03F18B070013F18B070670000",
        id    = "error79",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventError79 extends AbstractRepositoryEvent {

    public EventError79(BackupRepository br, BackupService.REPO_ACTION action) {

        String actionText = getDescription(action);
        setL7Title("notification.error79.title", actionText, br.getName());
        setL7Description("notification.error79.text", InventoryTypeService.toVid(br), br.getName());
        lParam = br.getId();
    }
}
