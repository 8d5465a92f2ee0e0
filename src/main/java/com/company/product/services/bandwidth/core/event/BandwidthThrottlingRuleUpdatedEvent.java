/*
 * Wraps a bandwidth throttling rule in a persistent platform event that accepts info, warning and
 * error severities. The event carries the update title key and an update description filled with
 * the rule's name, and gives listeners the rule through a getter.
 */
package com.company.product.services.bandwidth.core.event;

import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "4844F5B849264F6D8A399324E570EDFD", id = "bandwidth.throttling.rule.updated", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BandwidthThrottlingRuleUpdatedEvent extends AbstractEvent {

    private BandwidthThrottlingRule rule;

    // The rule must not be null, because its name is read to build the description before the
    // field is assigned.
    public BandwidthThrottlingRuleUpdatedEvent(BandwidthThrottlingRule rule) {
        setL7Title("event.bandwidth.throttling.rule.updated.title");
        setL7Description("event.bandwidth.throttling.rule.updated.text", rule.getName());
        this.rule = rule;
    }

    public BandwidthThrottlingRule getBandwidthThrottlingRule() {
        return rule;
    }
}
