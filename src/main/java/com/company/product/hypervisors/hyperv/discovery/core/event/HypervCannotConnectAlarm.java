/*
 * Builds the non-transient "cannot connect" alarm for a HypervDiscoveryItem. The title carries
 * typeName and the description carries the item's host. The getters return the item's id and the
 * fixed discovery-item type UUID.
 */
package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "4028F381565B745401565B7CB3E10004", id = "hyperv.discovery.item.cannot.connect", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class HypervCannotConnectAlarm extends AbstractEvent implements ParameterAware {

	private Long lParam;
 	// Shared by all instances and fixed at class initialisation, independent of the item given to
 	// the constructor.
 	private static Long rParam = HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid();

	public HypervCannotConnectAlarm(HypervDiscoveryItem di, String typeName) {
		setL7Title("hyperv.event.di.update.failed.title", typeName);
		// The host is read from the item itself, so the description names the machine the item
		// points to.
		setL7Description("hyperv.event.di.update.failed.text3", di.getHost());
		lParam = di.getId();
	}

	public Long getLParam() {
		return lParam;
	}

	public Long getRParam() {
		return rParam;
	}

}
