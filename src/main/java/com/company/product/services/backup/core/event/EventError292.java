/*
 * Builds a critical error event for a backup repository. The desired name goes in the title, and
 * the description receives the value InventoryTypeService.toVid derives from the repository
 * followed by the name again. getLParam returns the repository id, and getRParam returns the
 * backup repository type uuid held in a static field.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(
        uuid = "8A9E9EF27DB5C63Z313DB5CX457C1193",
        id = "error292",
        isTransient = false,
        isCritical = true,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventError292 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError292(BackupRepository br) {
        setL7Title("notification.error292.title", br.getNameDesired());
        // The two arguments are positional, so toVid's value fills the first slot and the desired
        // name the second.
        setL7Description("notification.error292.text", InventoryTypeService.toVid(br), br.getNameDesired());
        lParam = br.getId();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }

}
