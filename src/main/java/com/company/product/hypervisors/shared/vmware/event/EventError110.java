/*
 * Defines an event whose title names the action and the VM. Its description combines the VM name
 * with a reason string supplied by the caller.
 */
package com.company.product.hypervisors.shared.vmware.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EC34489143801448DAE619C0004", id = "error110", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError110 extends AbstractEvent
{
	public EventError110(String actionName, String vmName, String reason)
	{
		this.setL7Title("notification.error110.title", actionName, vmName);
		// reason is handed on without any check here, so a null or empty value reaches the
		// description argument as given.
		this.setL7Description("notification.error110.text", vmName, reason);
	}
}
