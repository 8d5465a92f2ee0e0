/*
 * Persistent alarm for a discovery item, carrying the event id and uuid from its annotation and
 * allowing info, error or warning severity. It shares the title key with the other discovery-item
 * alarms and sets its own description key. getLParam gives the item's id, fixed at construction,
 * and getRParam gives the static discovery-item type uuid, pairing the alarm with one item.
 */
package com.company.product.hypervisors.azure.discovery.core.event;

import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "1B0156171434G658201323F5472C00004",
        id = "azure.discovery.item.expired.client.secret",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class AzureExpiredClientSecretAlarm extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private static final Long rParam = AzureConstants.TYPE.AZURE_DISCOVERY_ITEM.getTypeUuid();

    // Needs a non-null item, since its name and id are read immediately.
    public AzureExpiredClientSecretAlarm(AzureDiscoveryItem di) {
        setL7Title("azure.event.di.update.failed.title", di.getName());
        setL7Description("notification.error344.text");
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
