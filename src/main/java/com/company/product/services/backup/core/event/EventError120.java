/*
 * Builds a critical error event about a backup repository and a byte limit supplied by the caller.
 * The constructor puts the repository's desired name in the title. It fills the description with
 * the formatted limit, the toVid value, the name again and a support email taken from the
 * BrandingResolver. The repository id and the backup repository type uuid are returned as lParam
 * and rParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.RenderingUtils;

@EventObject(
        uuid = "8A9E9EFE45A7A7750145A7A775EE0000",
        id = "error120",
        isTransient = false,
        isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError120 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    // br and resolver must both be non-null, because each is dereferenced here, and the email is
    // looked up fresh for each event.
    public EventError120(BackupRepository br, long limitBytes, BrandingResolver resolver) {
        setL7Title("notification.error120.title", br.getNameDesired());
        // The arguments are positional varargs, so their order decides which value fills each slot
        // of the description. RenderingUtils.prettyBytes formats the raw byte count before it is
        // passed.
        setL7Description("notification.error120.text",
                RenderingUtils.prettyBytes(limitBytes),
                InventoryTypeService.toVid(br),
                br.getNameDesired(),
                resolver.getProductSupportEmail()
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
