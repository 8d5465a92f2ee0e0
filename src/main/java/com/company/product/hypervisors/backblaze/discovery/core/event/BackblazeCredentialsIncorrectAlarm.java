/*
 * Builds a non-transient event about one discovery item. The title gets the item's name as its
 * argument, and the description is a fixed localisation key. The two parameters link the event to
 * one object: the left one is the item's id, and the right one is the type uuid for discovery
 * items. The annotation lists the three severities the event declares.
 */
package com.company.product.hypervisors.backblaze.discovery.core.event;

import com.company.product.hypervisors.backblaze.constants.BackblazeConstants;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EEF3D922965013D93053FBA0999"
        , id = "backblaze.discovery.item.credentials.incorrect"
        , isTransient = false
        , supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackblazeCredentialsIncorrectAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    // Read from a type constant when each instance is created, so every instance of this alarm
    // returns the same value.
    private final Long rParam = BackblazeConstants.TYPE.BACKBLAZE_DISCOVERY_ITEM.getTypeUuid();

    public BackblazeCredentialsIncorrectAlarm(BackblazeDiscoveryItem di) {
        super();
        // di must not be null: getName is the first call on it, so a null item throws
        // NullPointerException here before any field is set.
        setL7Title("backblaze.event.di.update.failed.title", di.getName());
        setL7Description("backblaze.event.di.update.failed.credentials.incorrect");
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
