/*
 * Builds the critical, unique, non-transient error84 notification for a backup repository. The
 * description combines the InventoryTypeService.toVid value, the desired name and a sentence
 * picked by the autorun flag and resolved through Lang.get. The repository id is kept for
 * getLParam, and getRParam returns the backup-repository type UUID shared by the class.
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

@EventObject(uuid = "8A9E9EF241CBF94D0141CBF94D980000",
        id    = "error84",
        isTransient = false,
        unique      = true,
        isCritical  = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventError84 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError84(BackupRepository br, boolean autorun) {

        setL7Title("notification.error84.title");
        // autorun true picks notification.error84.text.2 and false picks
        // notification.error84.text.1; the result of Lang.get, not the key itself, becomes the
        // last description argument.
        setL7Description("notification.error84.text", InventoryTypeService.toVid(br), br.getNameDesired(), Lang.get(autorun ? "notification.error84.text.2" : "notification.error84.text.1"));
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
