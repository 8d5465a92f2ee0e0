/*
 * Builds a critical, unique error event for a backup repository and a byte limit. The title
 * carries the desired name. The description gets the formatted limit, the toVid value, the name
 * again, and two extra texts that are non-empty only for forever-incremental repositories.
 * getLParam and getRParam return the repository id and the backup repository type uuid.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.RenderingUtils;

@EventObject(
    uuid = "8A9E9EEE42284A4D0142285B130A0001",
    id = "error22",
    isTransient = false,
    unique = true,
    isCritical = true,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventError22 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError22(BackupRepository br, long limitBytes) {
        // Both texts start empty, so any other storage type still passes five description
        // arguments, with the last two blank.
        String runSpaceReclaimString = "";
        String learnMoreString = "";

        // equals is called on the storage type, so getDataStorageType must not return null here. A
        // forever-incremental repository gets the two Lang texts, and every other type keeps the
        // two empty strings.
        if (br.getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)) {
            runSpaceReclaimString = Lang.get("notification.error22.text.run.space.reclaim");
            learnMoreString = Lang.get("notification.error22.text.run.space.learn.more");
        }

        setL7Title("notification.error22.title", br.getNameDesired());
        // The five arguments are positional. Reordering them would shift the extra texts into
        // other slots of the description.
        setL7Description("notification.error22.text",
                RenderingUtils.prettyBytes(limitBytes),
                InventoryTypeService.toVid(br),
                br.getNameDesired(),
            runSpaceReclaimString,
            learnMoreString
        );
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
