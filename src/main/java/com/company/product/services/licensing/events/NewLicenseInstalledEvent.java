/*
 * Records a newly installed license for a tenant. The license type is resolved once and exposed,
 * together with the tenant identifier, through getters, while the description shows the type,
 * owner name and UUID.
 */
package com.company.product.services.licensing.events;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9ED139C91C240139C91C24960000",
        id = "licensing.new.installed",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class NewLicenseInstalledEvent extends AbstractEvent {

    private final String tenantIdentifier;
    private final LicensingConstants.TYPE type;

    // Unlike LicenseLoadedEvent, there is no null fallback: the license is dereferenced at once,
    // so a null license throws NullPointerException.
    public NewLicenseInstalledEvent(String tenantIdentifier, ProductLicense license) {
        super();
        this.tenantIdentifier = tenantIdentifier;
        // The type is resolved from the raw type and properties through the two-argument overload,
        // and the resulting TYPE value itself is passed as the first description argument.
        this.type = LicensingUtils.resolveType(license.getRawType(), license.getProperties());
        setL7Title("event.licensing.event.licensing.new.installed.title");
        setL7Description("event.licensing.event.licensing.new.installed.text",
                type, license.getOwnerName(), license.getUuid());
    }

    public String getTenantIdentifier() {
        return tenantIdentifier;
    }

    public LicensingConstants.TYPE getType() {
        return type;
    }
}
