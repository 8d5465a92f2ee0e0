/*
 * Builds a critical error event for a backup repository. The title holds its desired name. The
 * description takes, in order, the repository's desired catalyst store name, the toVid value and
 * the desired name. The repository id and the backup repository type uuid are returned as lParam
 * and rParam.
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
    uuid = "8A9E7EF27DB5C3XZ303KB1CX457C1192",
    id = "error293",
    isTransient = false,
    isCritical = true,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventError293 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError293(BackupRepository br) {
        setL7Title("notification.error293.title", br.getNameDesired());
        // This is the only event here that reads getCatalystStoreNameDesired, and it must stay
        // first among the positional arguments.
        setL7Description("notification.error293.text", br.getCatalystStoreNameDesired(), InventoryTypeService.toVid(br), br.getNameDesired());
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
