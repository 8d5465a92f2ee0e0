/*
 * Persistent platform event about one NAS discovery item whose description gives the item's name,
 * path and transporter host name. The constructor stores the item's id for getLParam, and
 * getRParam returns the NAS discovery item type uuid, which all instances share.
 */
package com.company.product.hypervisors.nas.discovery.core.event;

import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EFF39E3765D0139E3784DC41231",
		id = "error305",
		isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING })
public class EventError305 extends AbstractEvent implements ParameterAware {
	private Long lParam;
	// Class-wide constant taken from the NAS discovery item type; it is never set per instance.
	private static Long rParam = NasConstants.TYPE.NAS_DISCOVERY_ITEM.getTypeUuid();

	public EventError305(NasDiscoveryItem di){
		this.setL7Title("notification.error305.title", di.getName());
		// Three arguments fill the description template in this order: name, path, host name.
		// getTransporterHost must return non-null here or the constructor throws.
		this.setL7Description("notification.error305.text", di.getName(), di.getPath(), di.getTransporterHost().getName());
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
