/*
 * Builds the non-transient error42 notification for a backup repository and a failure. The title
 * is the bare key with no arguments. The description receives the InventoryTypeService.toVid
 * value, the repository name and the getReason text of the throwable. The repository id is kept
 * for getLParam, while getRParam returns the backup-repository type UUID shared by the class.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A9E9EEF3D124DDD013D125418190002",
        id    = "error42",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class EventError42 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError42(BackupRepository br, Throwable t) {

        setL7Title("notification.error42.title");
        setL7Description("notification.error42.text", InventoryTypeService.toVid(br), br.getName(), getReason(t));
        // Assigned last; a null br throws before this line is reached, at the latest at
        // br.getName() in the description step.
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
