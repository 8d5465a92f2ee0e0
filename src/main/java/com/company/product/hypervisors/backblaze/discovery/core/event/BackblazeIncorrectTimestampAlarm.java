package com.company.product.hypervisors.backblaze.discovery.core.event;

import com.company.product.hypervisors.backblaze.constants.BackblazeConstants;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Builds a non-transient event about one discovery item whose title and description are both fixed
 * localisation keys with no arguments. The left parameter is the item's id and the right one is
 * the type uuid for discovery items, so handlers can tell which object the event concerns. The
 * annotation lists the three severities the event declares.
 */
@EventObject(uuid = "8A9E9EEF3D922965013D93053FBA0709"
        , id = "backblaze.services.discovery.item.failed.incorrect.timestamp"
        , isTransient = false
        , supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})

public class BackblazeIncorrectTimestampAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    // Read from a type constant for each new instance; it is the same for every instance of this
    // alarm.
    private final Long rParam = BackblazeConstants.TYPE.BACKBLAZE_DISCOVERY_ITEM.getTypeUuid();

    public BackblazeIncorrectTimestampAlarm(BackblazeDiscoveryItem di) {
        super();
        // Neither text takes the item name, so di is used only for its id.
        setL7Title("backblaze.event.di.cannot.edit.title");
        setL7Description("backblaze.services.discovery.item.failed.incorrect.timestamp");
        // di must not be null: getId is the only call on it, so a null item throws
        // NullPointerException here.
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
