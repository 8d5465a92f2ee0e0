/*
 * Declares a non-transient, critical event with id novpn3 for a transporter host that allows info,
 * error and warning severities. The title and description are filled with th.getHost() rather than
 * the host name. The reason string goes into the description as passed, without the getReason step
 * other failure events use. The host id and the transporter type value are exposed as parameters.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "41642BDB234A4ADD9584F706BD48337F", 
	id = "novpn3", 
	isTransient = false,
	isCritical = true, 
	supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class NoVpn3 extends AbstractEvent implements ParameterAware {
	private Long lParam;
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
	
	public NoVpn3(TransporterHost th, String reason) {
		setL7Title("notification.novpn3.title", th.getHost());
		setL7Description("notification.novpn3.text", th.getHost(), reason);
		
		lParam = th.getId();
	}

	public Long getLParam() {
		return lParam;
	}

	public Long getRParam() {
		return rParam;
	}

}
