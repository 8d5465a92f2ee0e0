/*
 * Builds the non-transient error44 notification linking a backup object to its repository. The
 * title names the object, while the description names the repository through its
 * InventoryTypeService.toVid value and name; bo is read for nothing else. The event's lParam is
 * the repository id, not the object's, and rParam is the backup-repository type UUID held once for
 * the class.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A9E9EF43ECBBE83013ECC5363940002",
        id    = "error44",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class EventError44 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError44(BackupRepository br, BackupObject bo) {
        setL7Title("notification.error44.title", bo.getName());
        setL7Description("notification.error44.text", InventoryTypeService.toVid(br), br.getName());
        // The id comes from br, so two events for different objects in one repository report the
        // same lParam.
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
