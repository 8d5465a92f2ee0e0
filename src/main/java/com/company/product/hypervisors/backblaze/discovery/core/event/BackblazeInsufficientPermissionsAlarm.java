/*
 * Builds a non-transient event about one discovery item with fixed title and description keys and
 * no text arguments. The left parameter is the item's id and the right one is the type uuid for
 * discovery items, linking the event to that object. The annotation lists the three severities the
 * event declares, and the title key is the same one the timestamp alarm uses.
 */
package com.company.product.hypervisors.backblaze.discovery.core.event;

import com.company.product.hypervisors.backblaze.constants.BackblazeConstants;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EEF3D922965013D93053FBA0705"
        , id = "backblaze.discovery.item.insufficient.permissions"
        , isTransient = false
        , supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackblazeInsufficientPermissionsAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    // Read from a type constant for each new instance; it is the same for every instance of this
    // alarm.
    private final Long rParam = BackblazeConstants.TYPE.BACKBLAZE_DISCOVERY_ITEM.getTypeUuid();

    public BackblazeInsufficientPermissionsAlarm(BackblazeDiscoveryItem di) {
        super();
        setL7Title("backblaze.event.di.cannot.edit.title");
        setL7Description("backblaze.event.di.update.failed.credentials.insufficient");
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
