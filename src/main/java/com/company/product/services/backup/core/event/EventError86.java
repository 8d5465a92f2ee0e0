/*
 * Builds the critical, non-transient error86 notification for a backup object in a repository. The
 * title names the object, and the description names the repository by its
 * InventoryTypeService.toVid value and name; bo is used for the title alone. The repository id
 * becomes lParam and the backup-repository type UUID rParam, matching EventError44 apart from
 * keys, uuid and the critical flag.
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

@EventObject(uuid = "8A9E9EF241CC38C10141CC49F5600002",
        id    = "error86",
        isTransient = false,
        isCritical  = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class EventError86 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError86(BackupRepository br, BackupObject bo) {

        setL7Title("notification.error86.title", bo.getName());
        setL7Description("notification.error86.text", InventoryTypeService.toVid(br), br.getName());
        // Read from br, not bo, so events for different objects of one repository report the same
        // lParam.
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
