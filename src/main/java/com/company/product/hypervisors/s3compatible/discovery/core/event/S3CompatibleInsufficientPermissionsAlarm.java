/*
 * Builds a non-transient alarm event saying a discovery item's update failed for insufficient
 * permissions, carrying the item's id and the discovery item type uuid.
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
        uuid = "8A9E9EEF3D922965013D93053FBA0707",
        id = "s3compatible.discovery.item.insufficient.permissions",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        })
public class S3CompatibleInsufficientPermissionsAlarm extends AbstractEvent implements ParameterAware {

    // Set once from the item's id in the constructor; being final, it never changes afterwards.
    private final Long lParam;
    private final Long rParam = S3CompatibleConstants.TYPE.S3_COMPATIBLE_DISCOVERY_ITEM.getTypeUuid();

    // Shares the failure title key with the other update alarms, filled with the item name; the
    // description key takes no arguments, and a null item throws NullPointerException.
    public S3CompatibleInsufficientPermissionsAlarm(S3CompatibleDiscoveryItem di) {
        setL7Title("s3compatible.event.di.update.failed.title", di.getName());
        setL7Description("s3compatible.event.di.update.failed.insufficient.permissions");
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
