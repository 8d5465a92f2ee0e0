/*
 * Builds a critical, non-transient error event for a backup repository whose content is reported
 * as corrupted or missing. The constructor resolves one of two wording keys and reuses the result
 * in both title and description, together with a caller-supplied count, the repository's desired
 * name and the value InventoryTypeService.toVid derives from it. getLParam and getRParam then
 * expose the repository id and the backup repository type uuid.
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

import org.apache.commons.lang3.StringUtils;

@EventObject(
        uuid = "8A9E9EF14391CF66014391CF66280000",
        id = "error103",
        isTransient = false,
        isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError103 extends AbstractEvent implements ParameterAware {
    // Final and set only in the constructor, so the id cannot change after the event is built.
    private final Long lParam;
    private static final Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError103(int newCount, BackupRepository br, boolean corrupted) {
        // The flag chooses the key, and Lang.get resolves it to text now rather than later. true
        // selects the corrupted wording and false the missing wording, and the same text is used
        // below in both places.
        String type = Lang.get(corrupted ? "notification.error103.type.corrupted" : "notification.error103.type.missing");
        // StringUtils.capitalize upper-cases only the first character, so the title starts with a
        // capital while the description keeps the word unchanged.
        setL7Title("notification.error103.title", StringUtils.capitalize(type), br.getNameDesired());
        setL7Description("notification.error103.text", newCount, type, InventoryTypeService.toVid(br), br.getNameDesired());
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
