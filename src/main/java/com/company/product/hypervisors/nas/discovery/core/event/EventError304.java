/*
 * Persistent platform event about one NAS discovery item. The constructor builds a localized title
 * and description, both from the item's name, and stores the item's id. Through ParameterAware the
 * event then returns that id as its left parameter and the NAS discovery item type uuid as its
 * right one.
 */
package com.company.product.hypervisors.nas.discovery.core.event;

import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EFF39E3765D0139E3784DC40001",
		id = "error304",
		isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING })
public class EventError304 extends AbstractEvent implements ParameterAware {
	private Long lParam;
	// Static, so the type uuid is looked up once when the class loads and every instance returns
	// the same value.
	private static Long rParam = NasConstants.TYPE.NAS_DISCOVERY_ITEM.getTypeUuid();

	// di must be non-null because its name and id are read right away.
	public EventError304(NasDiscoveryItem di){
		this.setL7Title("notification.error304.title", di.getName());
		this.setL7Description("notification.error304.text", di.getName());
		lParam = di.getId();
	}
	@Override
	public Long getLParam() {
		return lParam;
	}

	@Override
	public Long getRParam() {
		return rParam;
	}

}
