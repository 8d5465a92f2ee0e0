/*
 * Builds the non-transient alarm for a discovery item whose parameters cannot be edited. The
 * getters return the item's id and the fixed discovery-item type UUID as the two ParameterAware
 * values.
 */
package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "4028F381565B745401565B78D5120002", id = "hyperv.discovery.item.cannot.edit.parameters", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class HypervCannotEditParametersAlarm extends AbstractEvent implements ParameterAware {

	private Long lParam;
 	// Static and computed once at class initialisation, so the same type UUID is reported whatever
 	// item is passed.
 	private static Long rParam = HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid();

	public HypervCannotEditParametersAlarm(HypervDiscoveryItem di, String typeName) {
		setL7Title("hyperv.event.di.update.failed.title", typeName);
		// The same typeName fills both the title and the description, so a call with typeName
		// "cluster" puts "cluster" into both texts.
		setL7Description("hyperv.event.di.update.failed.text2", typeName);
		lParam = di.getId();
	}

	public Long getLParam() {
		return lParam;
	}

	public Long getRParam() {
		return rParam;
	}

}
