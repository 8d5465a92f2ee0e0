/*
 * Defines a non-transient event for a discovery item, whose description key reports an internet
 * connection failure and which allows the INFO, ERROR and WARNING severities. Through
 * ParameterAware it links each alarm to its item: the left parameter holds the item's id, and the
 * right one holds the type UUID for AWS discovery items.
 */
package com.company.product.hypervisors.aws.discovery.core.event;

import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "8A9E9EEF3D922965013D93053FBA0703",
        id = "aws.discovery.item.internet.connection",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING
        }
)
public class AwsInternetConnectionAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Set once when the class loads, so every alarm of this class returns the same type UUID.
    private static Long rParam = AwsConstants.TYPE.AWS_DISCOVERY_ITEM.getTypeUuid();

    public AwsInternetConnectionAlarm(AwsDiscoveryItem di) {
        this.setL7Title(
                "aws.event.di.update.failed.title", di.getName()
        );
        // Unlike the credentials and permissions alarms, this description key also gets the item's
        // name as an argument, so the message can name the item.
        this.setL7Description(
                "aws.event.di.update.failed.internet.connection", di.getName()
        );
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
