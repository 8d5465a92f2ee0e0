/*
 * Reports a failed repository action that has no job attached. The localized title names only the
 * action, and the description adds the repository's vid and name. The repository id is kept as the
 * event's left parameter.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(
        uuid = "8A9E9EF342E76C170142E8D75F320003",
        id = "error96",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING
        })
public class EventError96
        extends AbstractRepositoryEvent {

    public EventError96(Identifiable br, BackupService.REPO_ACTION action) {
        String actionText = getDescription(action);
        setL7Title("notification.error96.title", actionText);
        setL7Description("notification.error96.text", actionText, InventoryTypeService.toVid(br), br.getName());
        // lParam is inherited, not declared here; unlike EventError95, no job info or related vids
        // are set.
        this.lParam = br.getId();
    }

}
