/*
 * Declares a non-transient event with id transporter.powered.on that allows info, error and
 * warning severities. The constructor puts the host name and the time taken into the description,
 * converting the seconds through RenderingUtils.prettySeconds. It stores the host id for
 * getLParam, while getRParam returns the transporter type value common to all instances.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "8A8A9E9EEF3D922965013D922C67500235",
	id = "transporter.powered.on", 
	isTransient = false,
	supportedSeverities = {
			PlatformEventConstants.SEVERITY.INFO,
			PlatformEventConstants.SEVERITY.ERROR,
			PlatformEventConstants.SEVERITY.WARNING
	})
public class TransporterPoweredOnEvent extends AbstractEvent implements ParameterAware {
	//	Transporter
	private Long lParam;
	// This field is static and evaluated once at class initialization, not per event.
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
	
	public TransporterPoweredOnEvent(TransporterHost th, int secondsSpent) {
		setL7Title("event.tr.powered.on.title");
		// The secondsSpent value is rendered to text by RenderingUtils.prettySeconds before it
		// fills the second description argument.
		setL7Description("event.tr.powered.on.text", th.getName(), RenderingUtils.prettySeconds(secondsSpent));
		
		lParam = th.getId();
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
