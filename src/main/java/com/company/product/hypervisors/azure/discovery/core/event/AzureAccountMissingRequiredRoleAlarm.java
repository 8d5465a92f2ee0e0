/*
 * Persistent alarm for one discovery item, identified by the event id and uuid in its annotation
 * and allowing info, error or warning severity. The constructor puts the item's name into the
 * title and keeps the item's id as the left parameter. The right parameter is the discovery-item
 * type uuid, shared by every instance, so the pair points the alarm at one item.
 */
package com.company.product.hypervisors.azure.discovery.core.event;

import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "1B0156171434G658201323F5472C00003",
        id = "azure.discovery.item.missing.required.role",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class AzureAccountMissingRequiredRoleAlarm extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private static final Long rParam = AzureConstants.TYPE.AZURE_DISCOVERY_ITEM.getTypeUuid();

    // Reads the name and id from di right away, so a null item throws NullPointerException.
    public AzureAccountMissingRequiredRoleAlarm(AzureDiscoveryItem di) {
        setL7Title("azure.event.di.update.failed.title", di.getName());
        setL7Description("notification.error342.text");
        this.lParam = di.getId();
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
