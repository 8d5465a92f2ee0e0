/*
 * Declares a non-transient, critical event with id novpn51 about a transporter host. It reuses the
 * novpn5 title key but takes its description from a transporter update alert key filled with the
 * host name. It exposes the host id and the transporter resource type value as its two parameters.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "7C99E0AD19384439880FDC83612D07D3", 
	id = "novpn51", 
	isTransient = false,
	isCritical = true, 
	supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventNovpn51 extends AbstractEvent implements ParameterAware {
	private Long lParam;
	// This field is static and set once at class initialization, so it is shared by all instances.
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
	
	public EventNovpn51(TransporterHost th) {
		setL7Title("notification.novpn5.title");
		// The host name is the only value passed into this description key.
		setL7Description("services.transporter.update.alert.text9", th.getName());
		
		lParam = th.getId();
	}

	public Long getLParam() {
		return lParam;
	}

	public Long getRParam() {
		return rParam;
	}

}
