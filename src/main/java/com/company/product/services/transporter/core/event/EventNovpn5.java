/*
 * Declares a non-transient, critical event with id novpn5 about one transporter host, built
 * without any job. The constructor sets an argument-free title and a description naming the host,
 * and stores the host id. getLParam and getRParam then expose that id together with the
 * transporter resource type value as a pair of parameters.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "CE4792A048E511EBB3780242AC130002", 
	id = "novpn5", 
	isTransient = false,
	isCritical = true, 
	supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventNovpn5 extends AbstractEvent implements ParameterAware {
	private Long lParam;
	// This field is static, so it is read once when the class is initialized and every instance
	// returns the same value.
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
	
	public EventNovpn5(TransporterHost th) {
		setL7Title("notification.novpn5.title");
		setL7Description("notification.novpn5.text", th.getName());
		
		// The id is copied at construction, so reassigning the host's id later does not change
		// what getLParam returns.
		lParam = th.getId();
	}

	public Long getLParam() {
		return lParam;
	}

	public Long getRParam() {
		return rParam;
	}

}
