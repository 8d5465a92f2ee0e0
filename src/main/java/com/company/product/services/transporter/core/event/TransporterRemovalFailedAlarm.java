/*
 * Declares a non-transient alarm with id transporter.removal.failed that allows info, error and
 * warning severities. The constructor sets a fixed title and a description holding the host name
 * and a reason passed through getReason. It stores the host id, which getLParam returns alongside
 * the static transporter type value from getRParam.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "8A9E9EEF3D922965013D922BBB6F0001",
	id = "transporter.removal.failed", 
	isTransient = false,
	supportedSeverities = {
			PlatformEventConstants.SEVERITY.INFO,
			PlatformEventConstants.SEVERITY.ERROR,
			PlatformEventConstants.SEVERITY.WARNING
	})
public class TransporterRemovalFailedAlarm extends AbstractEvent implements ParameterAware{
	//	Transporter
	private Long lParam;
	// This field is static, so it is read once at class initialization and every alarm returns the
	// same value.
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
	
	public TransporterRemovalFailedAlarm(TransporterHost th, String reason) {
		setL7Title("event.tr.removal.failed.title");
		// The reason goes through the inherited getReason before it becomes the second description
		// argument.
		setL7Description("event.tr.removal.failed.text", th.getName(), getReason(reason));
		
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
