/*
 * Declares a non-transient event with id transporter.imported that allows info, error and warning
 * severities. The constructor uses a fixed title and a description naming the added host, and
 * records the host id. The two ParameterAware getters return that id and the transporter resource
 * type value, a type value that is the same for every instance.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "2C904F835D841A28015D841A28750000",
	id = "transporter.imported", 
	isTransient = false,
	supportedSeverities = {
			PlatformEventConstants.SEVERITY.INFO,
			PlatformEventConstants.SEVERITY.ERROR,
			PlatformEventConstants.SEVERITY.WARNING
	})
public class TransporterAddedEvent extends AbstractEvent implements ParameterAware {
	//	Transporter
	private Long lParam;
	// This field is static and initialized once per class load, so every event of this type
	// reports the same value.
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
	
	public TransporterAddedEvent(TransporterHost th) {
		setL7Title("event.tr.added.title");
		setL7Description("event.tr.added.text", th.getName());
		
		// The id is stored now, so getLParam reflects the host as it was when the event was built.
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
