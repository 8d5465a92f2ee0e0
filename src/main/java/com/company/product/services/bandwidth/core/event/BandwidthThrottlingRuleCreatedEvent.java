/*
 * Wraps a bandwidth throttling rule in a persistent platform event that accepts info, warning and
 * error severities. The event carries localization keys for its title and a description filled
 * with the rule's name, and gives listeners the rule through a getter.
 */
package com.company.product.services.bandwidth.core.event;

import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "216A80D56FFD4FE083474708F4747450", id = "bandwidth.throttling.rule.created", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BandwidthThrottlingRuleCreatedEvent extends AbstractEvent {

    private BandwidthThrottlingRule rule;

    // The rule must not be null, because its name is read to build the description before the
    // field is assigned.
    public BandwidthThrottlingRuleCreatedEvent(BandwidthThrottlingRule rule) {
        setL7Title("event.bandwidth.throttling.rule.updated.title");
        setL7Description("event.bandwidth.throttling.rule.updated.text", rule.getName());
        this.rule = rule;
    }

    public BandwidthThrottlingRule getBandwidthThrottlingRule() {
        return rule;
    }
}
