/*
 * Base class for the job size limit events. Its constructor sets the title and description message
 * keys. It picks the mt or st keys by whether multitenancy mode is enabled.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

public abstract class AbstractJobSizeLimitEvent extends AbstractEvent {

    public AbstractJobSizeLimitEvent() {
        // The mode is read once, here, so an event keeps the keys chosen when it was built.
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            setL7Title("event.mt.job.count.performance.not.capability.title");
            setL7Description("event.mt.job.count.performance.not.capability.text");
        } else {
            setL7Title("event.st.job.count.performance.not.capability.title");
            setL7Description("event.st.job.count.performance.not.capability.text");
        }
    }
}
