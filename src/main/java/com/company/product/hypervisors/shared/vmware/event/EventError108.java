/*
 * Defines an event allowed at INFO, ERROR or WARNING severity. Its title takes the action and VM
 * names, and its description takes only the VM name.
 */
package com.company.product.hypervisors.shared.vmware.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EC34489143801448D9B99020003", id = "error108", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError108 extends AbstractEvent
{
	public EventError108(String actionName, String vmName)
	{
		this.setL7Title("notification.error108.title", actionName, vmName);
		// actionName is left out here, so vmName is the only argument to the description key.
		this.setL7Description("notification.error108.text", vmName);
	}
}
