/*
 * Wraps a bandwidth throttling rule in a persistent platform event that accepts info, warning and
 * error severities. The event carries the removal title key and a removal description filled with
 * the rule's name, and gives listeners the rule through a getter.
 */
package com.company.product.services.bandwidth.core.event;

import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "B2D23BE806C94C4BAC82BD2855810A9A", id = "bandwidth.throttling.rule.removed", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BandwidthThrottlingRuleRemovedEvent extends AbstractEvent {

    private BandwidthThrottlingRule rule;

    // The rule must not be null, because its name is read to build the description before the
    // field is assigned.
    public BandwidthThrottlingRuleRemovedEvent(BandwidthThrottlingRule rule) {
        setL7Title("event.bandwidth.throttling.rule.removed.title");
        setL7Description("event.bandwidth.throttling.rule.removed.text", rule.getName());
        this.rule = rule;
    }

    public BandwidthThrottlingRule getBandwidthThrottlingRule() {
        return rule;
    }
}
