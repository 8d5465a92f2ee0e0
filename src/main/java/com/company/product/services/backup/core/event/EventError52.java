/*
 * Builds the critical, non-transient error52 notification for a backup repository. It names the
 * repository by its desired name in the title and by InventoryTypeService.toVid value and desired
 * name in the description. It reads the same repository values as EventError50, with its own keys
 * and uuid. Via ParameterAware it exposes the repository id as lParam and the backup-repository
 * type UUID as rParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A9E9EF23DB5C63D013DB5CD457C0003",
        id    = "error52",
        isTransient = false,
        isCritical  = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventError52 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static, so it is evaluated once and returned unchanged by every instance.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError52(BackupRepository br) {

        setL7Title("notification.error52.title", br.getNameDesired());
        setL7Description("notification.error52.text", InventoryTypeService.toVid(br), br.getNameDesired());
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
