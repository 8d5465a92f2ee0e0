/*
 * Raises a persisted notification about a backup repository, named by its desired name rather than
 * its current name. It exposes a parameter pair through ParameterAware: the repository id on the
 * left and the backup-repository resource type uuid on the right.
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
        uuid = "8A9E9EF3438B72BC01438B72BC3F0000",
        id = "error97",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING
        })
public class EventError97
        extends AbstractEvent
        implements ParameterAware {

    private Long lParam;
    // Static, so it is computed once when the class loads and shared by every instance; every
    // event of this type returns the same right parameter.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError97(BackupRepository br) {
        setL7Title("notification.error97.title", br.getNameDesired());
        setL7Description("notification.error97.text", InventoryTypeService.toVid(br), br.getNameDesired());
        // The left parameter is the only per-repository value the getters expose.
        this.lParam = br.getId();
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
