/*
 * Defines a non-transient event for a discovery item, whose description key reports insufficient
 * permissions and which allows the INFO, ERROR and WARNING severities. Through ParameterAware it
 * ties each alarm to its item: the left parameter holds the item's id, and the right one holds the
 * type UUID for AWS discovery items.
 */
package com.company.product.hypervisors.aws.discovery.core.event;

import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "8A9E9EEF3D922965013D93053FBA0704",
        id = "aws.discovery.item.insufficient.permissions",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING
        }

)
public class AwsInsufficientPermissionsAlarm extends AbstractEvent implements ParameterAware {
    private Long lParam;
    // Computed once when the class loads and shared by every instance, so all these alarms report
    // the same type UUID.
    private static Long rParam = AwsConstants.TYPE.AWS_DISCOVERY_ITEM.getTypeUuid();

    public AwsInsufficientPermissionsAlarm(AwsDiscoveryItem di) {
        // The title key takes the item's name as its argument and the description key takes none;
        // a null di fails here, on getName.
        this.setL7Title("aws.event.di.update.failed.title", di.getName());
        this.setL7Description("aws.event.di.update.failed.insufficient.permissions");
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
