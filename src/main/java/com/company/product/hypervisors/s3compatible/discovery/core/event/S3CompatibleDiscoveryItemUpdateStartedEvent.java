/*
 * Builds a non-transient event announcing that an update started; the given name fills the
 * description, the title takes no arguments, and unlike the alarms it carries no item id and lists
 * no severities.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.event;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "2C905082323F547201323F5472C00002",
        id = "s3compatible.services.discovery.update.started",
        isTransient = false
)
public class S3CompatibleDiscoveryItemUpdateStartedEvent extends AbstractEvent {

    public S3CompatibleDiscoveryItemUpdateStartedEvent(String name) {
        setL7Title("s3compatible.event.di.update.started.title");
        setL7Description("s3compatible.event.di.update.started.text", name);
    }

}
