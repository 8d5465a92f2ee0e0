/*
 * Builds a critical, unique error event for a backup repository. Both title and description use
 * the repository's plain name rather than the desired name used by most sibling events. The
 * description also carries the product support email from the BrandingResolver. getLParam returns
 * the repository id, and getRParam returns the backup repository type uuid.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "2C90943A58E5A89B0158E5D348690001",
        id = "error154",
        isTransient = false,
        unique = true,
        isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError154 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    // Neither argument may be null, because both are dereferenced while the texts are built.
    public EventError154(BackupRepository br, BrandingResolver brandingResolver) {
        setL7Title("notification.error154.title", br.getName());
        setL7Description("notification.error154.text", br.getName(), brandingResolver.getProductSupportEmail());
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
