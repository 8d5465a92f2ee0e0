/*
 * Persistent alarm for a discovery item, keyed by the event id and uuid in its annotation,
 * accepting info, error or warning severity. The title takes the item's name and the description
 * is a fixed key. The left parameter is the item's id captured at construction, and the right
 * parameter is the discovery-item type uuid held statically and shared by all instances.
 */
package com.company.product.hypervisors.azure.discovery.core.event;

import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "1B0156171434G658201323F5472C00001",
        id = "azure.discovery.item.credentials.incorrect",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class AzureCredentialsIncorrectAlarm extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private static final Long rParam = AzureConstants.TYPE.AZURE_DISCOVERY_ITEM.getTypeUuid();

    // The name and id are read once here, so later changes to the item do not reach this alarm; a
    // null di throws NullPointerException.
    public AzureCredentialsIncorrectAlarm(AzureDiscoveryItem di) {
        setL7Title("azure.event.di.update.failed.title", di.getName());
        setL7Description("azure.event.di.update.failed.credentials.incorrect");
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
