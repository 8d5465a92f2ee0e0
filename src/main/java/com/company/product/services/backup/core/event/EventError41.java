/*
 * Builds the non-transient error41 notification raised for a backup repository together with a
 * failure. The constructor fills a localized title with the repository name. It fills the
 * description with the InventoryTypeService.toVid value, the name and the text getReason derives
 * from the throwable, then keeps the repository id. Through ParameterAware the event reports that
 * id as lParam and the backup-repository type UUID as rParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A9E9EEF3D124DDD013D1264559A0004",
        id    = "error41",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class EventError41 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static, so every instance reports the same type UUID, read once when the class loads.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError41(BackupRepository br, Throwable t) {

        setL7Title("notification.error41.title", br.getName());
        setL7Description("notification.error41.text", InventoryTypeService.toVid(br), br.getName(), getReason(t));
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
