/*
 * Builds the critical, non-transient error47 notification for one backup repository, described by
 * its desired values rather than getName. The title carries the desired name. The description
 * carries the InventoryTypeService.toVid value, desired name and desired path, in that order. The
 * constructor stores the repository id for getLParam, and getRParam returns the class-wide
 * backup-repository type UUID.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A9E9EF23DB5C63D013DB5CCBA970002",
        id    = "error47",
        isTransient = false,
        isCritical  = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventError47 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError47(BackupRepository br) {

        setL7Title("notification.error47.title", br.getNameDesired());
        // Argument order fixes which value each position of the message receives, so swapping name
        // and path changes the text.
        setL7Description("notification.error47.text", InventoryTypeService.toVid(br), br.getNameDesired(), br.getPathDesired());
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
