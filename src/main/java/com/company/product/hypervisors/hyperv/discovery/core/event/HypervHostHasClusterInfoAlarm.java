/*
 * Builds an alarm for a discovery item whose host has cluster information. Only the item is
 * needed: its host fills the title and its id becomes lParam. rParam is the fixed discovery-item
 * type UUID.
 */
package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Declares unique = true and does not set isTransient, unlike the other Hyper-V discovery alarms
 * here, so it gets the annotation's default for that flag.
 */
@EventObject(uuid = "8A9E9EEF3D922965013D93053FBA2391", id = "hyperv.discovery.item.host.has.cluster.info", unique = true, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class HypervHostHasClusterInfoAlarm extends AbstractEvent implements ParameterAware {

	private Long lParam;
 	// Static; computed once and shared by all instances.
 	private static Long rParam = HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid();

	public HypervHostHasClusterInfoAlarm(HypervDiscoveryItem di) {
		setL7Title("hyperv.event.host.has.cluster.info.title", di.getHost());
		setL7Description("hyperv.event.host.has.cluster.info.text");
		lParam = di.getId();
	}

	public Long getLParam() {
		return lParam;
	}

	public Long getRParam() {
		return rParam;
	}

}
