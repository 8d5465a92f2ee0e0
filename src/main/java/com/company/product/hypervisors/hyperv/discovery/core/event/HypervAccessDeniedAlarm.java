/*
 * Builds the non-transient "access denied" alarm for a HypervDiscoveryItem. The title carries the
 * caller's typeName and the description has no arguments. The getters return the item's id as
 * lParam and the discovery-item type UUID as rParam.
 */
package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "4028F381565B745401565B76F0834301", id = "hyperv.discovery.item.access.denied", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class HypervAccessDeniedAlarm extends AbstractEvent implements ParameterAware {

	private Long lParam;
 	// Static and set once at class initialisation, so every instance reports the same
 	// discovery-item type UUID whatever item is passed in.
 	private static Long rParam = HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid();

	public HypervAccessDeniedAlarm(HypervDiscoveryItem di, String typeName) {
		setL7Title("hyperv.event.di.update.failed.title", typeName);
		// Only the title is parameterised here; the description text takes no values.
		setL7Description("hyperv.event.di.update.failed.text11");
		lParam = di.getId();
	}

	public Long getLParam() {
		return lParam;
	}

	public Long getRParam() {
		return rParam;
	}

}
