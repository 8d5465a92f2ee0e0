/*
 * Persistent platform event about one NAS discovery item: the title names the item, and the
 * description names the transporter host and then the share path. The constructor stores the
 * item's id as the left parameter, and the right parameter is the NAS discovery item type uuid,
 * which is static.
 */
package com.company.product.hypervisors.nas.discovery.core.event;

import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EFF39E3765D0139E3784DC41251",
		id = "error307",
		isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING })
public class EventError307 extends AbstractEvent implements ParameterAware {
	private Long lParam;
	private static Long rParam = NasConstants.TYPE.NAS_DISCOVERY_ITEM.getTypeUuid();

	public EventError307(NasDiscoveryItem di){
		this.setL7Title("notification.error307.title", di.getName());
		// Host name comes before path in the template arguments; getTransporterHost must not
		// return null or the constructor throws.
		this.setL7Description("notification.error307.text", di.getTransporterHost().getName(), di.getPath());
		// Lets a consumer of the event match it back to this particular discovery item.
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
