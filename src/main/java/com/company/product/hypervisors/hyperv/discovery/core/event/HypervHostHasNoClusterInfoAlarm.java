/*
 * Builds the non-transient alarm for a discovery item whose host has no cluster information. The
 * title carries typeName and the description carries the item's host. The getters return the
 * item's id and the fixed discovery-item type UUID.
 */
package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "4028F381565B745441565B78D5120002", id = "hyperv.discovery.item.host.has.no.cluster.info", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class HypervHostHasNoClusterInfoAlarm extends AbstractEvent implements ParameterAware {

	private Long lParam;
 	// Static and set once at class initialisation, so it does not depend on the item given to the
 	// constructor.
 	private static Long rParam = HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid();

	public HypervHostHasNoClusterInfoAlarm(HypervDiscoveryItem di, String typeName) {
		setL7Title("hyperv.event.di.update.failed.title", typeName);
		// The host is taken from the item, so the description always names the host of the item
		// that raised the alarm.
		setL7Description("hyperv.event.di.update.failed.text4", di.getHost());
		lParam = di.getId();
	}

	public Long getLParam() {
		return lParam;
	}

	public Long getRParam() {
		return rParam;
	}

}
