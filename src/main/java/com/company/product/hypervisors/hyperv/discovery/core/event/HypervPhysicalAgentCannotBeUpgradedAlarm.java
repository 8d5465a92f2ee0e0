/*
 * Builds the non-transient alarm raised when an agent on a discovery item cannot be upgraded. The
 * title and description texts are chosen by the item's type, and the description carries the
 * item's name. The getters return the item's id and the fixed discovery-item type UUID.
 */
package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "4028F381565B745401565B7454E70123", id = "hyperv.discovery.item.physical.agent.cannot.be.upgraded", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class HypervPhysicalAgentCannotBeUpgradedAlarm extends AbstractEvent implements ParameterAware {

	private Long lParam;
 	// Static and fixed when the class loads, so every instance reports the same type UUID.
 	private static Long rParam = HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid();

	public HypervPhysicalAgentCannotBeUpgradedAlarm(HypervDiscoveryItem di) {
		// Only the HOST type takes the host texts; any other type falls to the cluster texts. For
		// example, an item of type HOST named "node1" gets the host title and a host description
		// with "node1".
		if (di.getType().equals(HypervDiscoveryItem.TYPE.HOST)) {
			setL7Title("hyperv.event.di.update.mt.host.agent.detected.title");
			setL7Description("hyperv.event.di.update.mt.host.agent.detected.text", di.getName());
		}
		else {
			setL7Title("hyperv.event.di.update.mt.cluster.agent.detected.title");
			// The name, not the host, fills the description in both branches, and this branch's
			// title takes no arguments.
			setL7Description("hyperv.event.di.update.mt.cluster.agent.detected.text", di.getName());
		}
		// The id is set after the branch, so it is recorded whichever pair of texts was chosen.
		lParam = di.getId();
	}

	public Long getLParam() {
		return lParam;
	}

	public Long getRParam() {
		return rParam;
	}

}
