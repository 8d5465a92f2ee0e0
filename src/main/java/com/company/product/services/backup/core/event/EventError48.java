/*
 * Builds the critical, non-transient error48 notification for a backup repository; it reads the
 * same repository values as EventError47 and differs only in its keys and uuid. The title holds
 * the desired name and the description the InventoryTypeService.toVid value, desired name and
 * desired path. getLParam returns the repository id captured by the constructor and getRParam the
 * static backup-repository type UUID.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A9E9EF23DB5C63D013DB5CA72A10001",
        id    = "error48",
        isTransient = false,
        isCritical  = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventError48 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Initialized once per class load, so it is the same Long for every error48 event.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError48(BackupRepository br) {

        setL7Title("notification.error48.title", br.getNameDesired());
        setL7Description("notification.error48.text", InventoryTypeService.toVid(br), br.getNameDesired(), br.getPathDesired());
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
