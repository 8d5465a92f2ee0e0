/*
 * Builds the non-transient alarm for a discovery item that cannot reach a network share. The title
 * carries typeName and the description carries the share path. The getters return the item's id
 * and the fixed discovery-item type UUID.
 */
package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "4028F381565D745401565B76F0830001", id = "hyperv.discovery.item.cannot.connect.to.network.share", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class HypervCannotConnectToNetworkShareAlarm extends AbstractEvent implements ParameterAware {

	private Long lParam;
 	// Static, so one value is computed once and reported by every instance.
 	private static Long rParam = HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid();

	public HypervCannotConnectToNetworkShareAlarm(HypervDiscoveryItem di, String typeName, String sharePath) {
		setL7Title("hyperv.event.di.update.failed.title", typeName);
		// The share path comes from the caller rather than from the item, so it may name any share
		// the caller was trying to reach.
		setL7Description("hyperv.event.di.update.failed.text6", sharePath);
		lParam = di.getId();
	}

	public Long getLParam() {
		return lParam;
	}

	public Long getRParam() {
		return rParam;
	}

}
