/*
 * Defines an event titled with the action and VM names. Its description is a fixed message key
 * with no arguments.
 */
package com.company.product.hypervisors.shared.vmware.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EB24666B283014666B294600001", id = "error115", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError115 extends AbstractEvent
{
	public EventError115(String actionName, String vmName)
	{
		this.setL7Title("notification.error115.title", actionName, vmName);
		// No arguments are passed, so no caller value, not even vmName, reaches the description.
		this.setL7Description("notification.error115.text");
	}
}
