/*
 * Builds a non-transient event about one discovery item in which both the title and the
 * description get the item's name as their argument. The left parameter is the item's id and the
 * right one is the discovery item type uuid, linking the event to that object. The annotation
 * lists the three severities the event declares.
 */
package com.company.product.hypervisors.backblaze.discovery.core.event;

import com.company.product.hypervisors.backblaze.constants.BackblazeConstants;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EEF3D922965013D93053FBA0706"
        , id = "backblaze.discovery.item.internet.connection"
        , isTransient = false
        , supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackblazeInternetConnectionAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    // Static here, unlike the instance field in the other alarms, so it is read once when the
    // class loads and shared by all instances. An exception from getTypeUuid would surface as
    // ExceptionInInitializerError.
    private static final Long rParam = BackblazeConstants.TYPE.BACKBLAZE_DISCOVERY_ITEM.getTypeUuid();

    public BackblazeInternetConnectionAlarm(BackblazeDiscoveryItem di) {
        super();
        // di must not be null: getName is the first call on it, so a null item throws
        // NullPointerException before lParam is set.
        setL7Title("backblaze.event.di.update.failed.title", di.getName());
        setL7Description("backblaze.event.di.update.failed.internet.connection", di.getName());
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
