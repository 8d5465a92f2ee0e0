/*
 * Builds a non-transient alarm event saying a discovery item's update failed because its region is
 * incorrect, carrying the item's id and the discovery item type uuid.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.event;

import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Identified by its uuid and id; supports the INFO, ERROR and WARNING severities.
 */
@EventObject(
        uuid = "8A9E9EEF3D922965013D93053FBA0717",
        id = "s3compatible.services.discovery.region.invalid",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class S3CompatibleInvalidRegionAlarm extends AbstractEvent implements ParameterAware {

    // Holds the item's id, final and returned unchanged by getLParam.
    private final Long lParam;
    private final Long rParam = S3CompatibleConstants.TYPE.S3_COMPATIBLE_DISCOVERY_ITEM.getTypeUuid();

    // Shares the failure title key with the other update alarms, filled with the item name; the
    // description key takes no arguments, and a null item throws NullPointerException.
    public S3CompatibleInvalidRegionAlarm(S3CompatibleDiscoveryItem di) {
        setL7Title("s3compatible.event.di.update.failed.title", di.getName());
        setL7Description("s3compatible.services.discovery.region.incorrect");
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
