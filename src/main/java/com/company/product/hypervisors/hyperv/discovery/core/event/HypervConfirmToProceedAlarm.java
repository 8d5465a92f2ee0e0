/*
 * Builds the non-transient confirm-to-proceed alarm for a discovery item. The title is built from
 * the item's host and the caller's typeName, and the description is fixed. The getters return the
 * item's id and the fixed discovery-item type UUID.
 */
package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EEF3D922965013D93053FBA0277", id = "hyperv.discovery.item.confirm.to.proceed", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class HypervConfirmToProceedAlarm extends AbstractEvent implements ParameterAware {

	private Long lParam;
 	// Static, so every instance shares one type UUID set when the class loads.
 	private static Long rParam = HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid();

	public HypervConfirmToProceedAlarm(HypervDiscoveryItem di, String typeName) {
		// Argument order matters: the host comes first and typeName second. Swapping them would
		// put each value in the other's slot in the title.
		setL7Title("hyperv.event.di.update.confirm.to.proceed.title", di.getHost(), typeName);
		setL7Description("hyperv.event.di.update.confirm.to.proceed.text");
		lParam = di.getId();
	}

	public Long getLParam() {
		return lParam;
	}

	public Long getRParam() {
		return rParam;
	}

}
