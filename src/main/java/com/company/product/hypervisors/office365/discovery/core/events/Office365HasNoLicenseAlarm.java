/*
 * Raises a persistent alarm stating that an Office 365 discovery item update failed because of
 * licensing. The localized title takes the item name, and the description key takes no arguments.
 * The item id goes out as the left parameter, and the shared discovery-item type uuid as the right
 * parameter.
 */
package com.company.product.hypervisors.office365.discovery.core.events;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "38F0E0A0-7A3F11EAAB120800200C9A66",
        id = "office365.discovery.item.no.license",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        })
public class Office365HasNoLicenseAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Shared across instances and evaluated once when the class is initialized.
    private static Long rParam = Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM.getTypeUuid();
    
    // A null item causes a NullPointerException on the first line of the body.
    public Office365HasNoLicenseAlarm(Office365DiscoveryItem di) {
        setL7Title("office365.event.di.update.failed.title", di.getName());
        setL7Description("office365.event.di.update.failed.text11");
        
        // Captured at construction and never reassigned afterwards.
        lParam = di.getId();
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
