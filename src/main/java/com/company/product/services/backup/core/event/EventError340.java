/*
 * Builds a critical error event for a backup repository. The title carries the desired name. The
 * description receives the toVid value, the desired name and the product support email from the
 * BrandingResolver, in that order. getLParam returns the repository id, and getRParam returns the
 * static backup repository type uuid.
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

@EventObject(
        uuid = "8A9E9EF23DB5C63D013DB5CD457C1273",
        id = "error340",
        isTransient = false,
        isCritical = true,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventError340 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    // br and brandingResolver must both be non-null, because each is dereferenced while the
    // description is built.
    public EventError340(BackupRepository br, BrandingResolver brandingResolver) {
        setL7Title("notification.error340.title", br.getNameDesired());
        setL7Description("notification.error340.text", InventoryTypeService.toVid(br), br.getNameDesired(), brandingResolver.getProductSupportEmail());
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
