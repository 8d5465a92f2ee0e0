/*
 * Records that a license was loaded for a tenant, exposing the tenant identifier through a getter
 * and describing the license by its resolved type, owner name and UUID.
 */
package com.company.product.services.licensing.events;

import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "8A9E9ED139C91C240139C91C24960001",
        id = "licensing.loaded",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseLoadedEvent extends AbstractEvent {

    // Kept only for getTenantIdentifier; it is not part of the localized text.
    private final String tenantIdentifier;

    public LicenseLoadedEvent(String tenantIdentifier, @N ProductLicense license) {
        super();
        this.tenantIdentifier = tenantIdentifier;
        setL7Title("event.licensing.event.licensing.loaded.title");
        // A null license is accepted: each of the three arguments then falls back to the localized
        // common.na text, so the description always receives three values; otherwise the type
        // comes from the single-argument LicensingUtils.resolveType.
        setL7Description("event.licensing.event.licensing.loaded.text",
                license == null ? Lang.get("common.na") : LicensingUtils.resolveType(license),
                license == null ? Lang.get("common.na") : license.getOwnerName(),
                license == null ? Lang.get("common.na") : license.getUuid());
    }

    public String getTenantIdentifier() {
        return tenantIdentifier;
    }
}
