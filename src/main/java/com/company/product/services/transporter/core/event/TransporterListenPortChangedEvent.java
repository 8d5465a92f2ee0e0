/*
 * Declares a non-transient event with id transporter.listen.port.changed that allows info, error
 * and warning severities. The constructor writes the host name and the new port number into the
 * description under a fixed title. It keeps the host id, which getLParam returns together with the
 * transporter type value from getRParam.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "8A9E9EEF3D922965013D922D09F31003",
	id = "transporter.listen.port.changed", 
	isTransient = false,
	supportedSeverities = {
			PlatformEventConstants.SEVERITY.INFO,
			PlatformEventConstants.SEVERITY.ERROR,
			PlatformEventConstants.SEVERITY.WARNING
	})
public class TransporterListenPortChangedEvent extends AbstractEvent implements ParameterAware{
	//	Transporter
	private Long lParam;
	// This field is static and computed once per class load, so every instance returns the same
	// value.
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
	
	public TransporterListenPortChangedEvent(TransporterHost th, int newPort) {
		setL7Title("event.tr.listen.port.changed.title");
		// The new port is passed as the plain int, with no formatting step before it reaches the
		// description.
		setL7Description("event.tr.listen.port.changed.text", th.getName(), newPort);
		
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
