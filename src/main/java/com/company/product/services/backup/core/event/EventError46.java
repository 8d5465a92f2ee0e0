/*
 * Builds the critical, non-transient error46 notification involving a backup repository and a
 * transporter host. The title uses the repository's desired name. The description lists the host
 * first, by its InventoryTypeService.toVid value and name, then the repository by its toVid value
 * and desired name. Only the repository id is kept, as lParam, and rParam is the backup-repository
 * type UUID shared by the class.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "8A9E9EF23DB5C63D013DB5C63D230000",
        id    = "error46",
        isTransient = false,
        isCritical  = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventError46 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError46(BackupRepository br, TransporterHost th) {

        setL7Title("notification.error46.title", br.getNameDesired());
        setL7Description("notification.error46.text", InventoryTypeService.toVid(th), th.getName(), InventoryTypeService.toVid(br), br.getNameDesired());
        // The host contributes text only; no host id is stored, so getLParam cannot lead back to
        // th.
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
