/*
 * Persistent alarm for a discovery item, with the event id and uuid fixed in its annotation and
 * info, error or warning severities allowed. It uses the same title key as the other
 * discovery-item alarms, with the item's name as argument. getLParam returns the item's id and
 * getRParam the static discovery-item type uuid, which together locate the item.
 */
package com.company.product.hypervisors.azure.discovery.core.event;

import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "1B0156171434G658201323F5472C00002",
        id = "azure.discovery.item.non.existent",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class AzureAccountNonExistentAlarm extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private static final Long rParam = AzureConstants.TYPE.AZURE_DISCOVERY_ITEM.getTypeUuid();

    // Dereferences di for name and id, so passing null throws NullPointerException.
    public AzureAccountNonExistentAlarm(AzureDiscoveryItem di) {
        setL7Title("azure.event.di.update.failed.title", di.getName());
        setL7Description("azure.event.di.update.failed.non.existent");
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
