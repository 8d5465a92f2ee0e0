/*
 * Builds a critical, unique error event for a backup repository and a percentage limit. The title
 * holds the desired name. The description gets the raw percent, the toVid value, the name again
 * and an extra text used only for forever-incremental repositories. getLParam and getRParam return
 * the repository id and the static backup repository type uuid.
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

@EventObject(
    uuid = "8A9E9EEE42284A4D0142284A4DD00000",
    id = "error39",
    isTransient = false,
    unique = true,
    isCritical = true,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventError39 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError39(BackupRepository br, int limitPercent) {
        // equals is called on getDataStorageType, so it must be non-null. A forever-incremental
        // repository gets the Lang text, and any other type gets an empty string, so the
        // description still receives four arguments.
        String runSpaceReclaimString = br.getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL) ?
                Lang.get("notification.error39.text.run.space.reclaim") : "";

        setL7Title("notification.error39.title", br.getNameDesired());
        // limitPercent is passed as the int given, with no formatting here. Because the arguments
        // are positional, the empty-string case still leaves the fourth slot filled.
        setL7Description("notification.error39.text",
                limitPercent,
                InventoryTypeService.toVid(br),
                br.getNameDesired(),
                runSpaceReclaimString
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
