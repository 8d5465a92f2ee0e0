/*
 * Builds the critical, non-transient error49 notification about a backup repository and a
 * transporter host. The description names the repository first, by InventoryTypeService.toVid
 * value, desired name and desired path, then the host by its toVid value and name. The title
 * carries only the desired name. The repository id becomes lParam and the backup-repository type
 * UUID rParam.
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

@EventObject(uuid = "8A9E9EF23DB5C63D013DB5CFED030005",
        id    = "error49",
        isTransient = false,
        isCritical  = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventError49 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError49(BackupRepository br, TransporterHost th) {

        setL7Title("notification.error49.title", br.getNameDesired());
        // Repository values come before host values here, the reverse of the order used in
        // EventError46 and EventError51.
        setL7Description("notification.error49.text", InventoryTypeService.toVid(br), br.getNameDesired(), br.getPathDesired(), InventoryTypeService.toVid(th), th.getName());
        // th is read only for text; the stored id is the repository's.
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
