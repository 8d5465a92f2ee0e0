/*
 * Builds the non-transient error78 notification about a BackupService.REPO_ACTION on a backup
 * repository. The action is turned into text by getDescription, inherited from
 * AbstractRepositoryEvent, and placed before the repository name in the title. The description
 * holds the repository's InventoryTypeService.toVid value and name. The repository id goes into
 * lParam, a field the superclass provides.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A9E9EF03ED08B51013ED08B51440000",
        id    = "error78",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class EventError78 extends AbstractRepositoryEvent {

    public EventError78(BackupRepository br, BackupService.REPO_ACTION action) {

        String actionText = getDescription(action);
        setL7Title("notification.error78.title", actionText, br.getName());
        setL7Description("notification.error78.text", InventoryTypeService.toVid(br), br.getName());
        lParam = br.getId();
    }

}
