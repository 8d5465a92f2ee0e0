/*
 * Builds the critical, non-transient error51 notification tying a transporter host to a backup
 * repository. The description lists the host by its InventoryTypeService.toVid value and name,
 * then the repository by its toVid value, desired name and desired path. The title shows the
 * desired name alone. lParam is the repository id and rParam the backup-repository type UUID
 * shared by all instances.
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

@EventObject(uuid = "8A9E9EF23DB5C63D013DB5D0EA400006",
        id    = "error51",
        isTransient = false,
        isCritical  = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventError51 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError51(BackupRepository br, TransporterHost th) {

        setL7Title("notification.error51.title", br.getNameDesired());
        // Host arguments come first here, as in EventError46, whereas EventError49 passes
        // repository values first.
        setL7Description("notification.error51.text", InventoryTypeService.toVid(th), th.getName(), InventoryTypeService.toVid(br), br.getNameDesired(), br.getPathDesired());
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
