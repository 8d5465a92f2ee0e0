/*
 * Builds the critical, non-transient error50 notification for a backup repository. The title
 * carries the desired name, and the description the InventoryTypeService.toVid value and the
 * desired name, with no path, unlike error47 and error48. The constructor keeps the repository id,
 * which getLParam returns, while getRParam returns the backup-repository type UUID held in a
 * static field.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A9E9EF23DB5C63D013DB5CF6CBF0004",
        id    = "error50",
        isTransient = false,
        isCritical  = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventError50 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError50(BackupRepository br) {

        setL7Title("notification.error50.title", br.getNameDesired());
        setL7Description("notification.error50.text", InventoryTypeService.toVid(br), br.getNameDesired());
        // Set after both messages, so a null br already fails at getNameDesired in the title and
        // no event with a null lParam is built.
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
