/*
 * Defines an event with INFO, ERROR and WARNING severities. Its title is built from a message key
 * with the action and VM names. Its description carries the VM name and the tools running state
 * and version.
 */
package com.company.product.hypervisors.shared.vmware.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EC34489143801448D85900B0002", id = "error107", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError107 extends AbstractEvent
{
	public EventError107(String actionName, String vmName, String toolsRunning, String toolsVersion)
	{
		this.setL7Title("notification.error107.title", actionName, vmName);
		// Only the description receives toolsRunning and toolsVersion, while vmName is passed to
		// both the title and the description.
		this.setL7Description("notification.error107.text", vmName, toolsRunning, toolsVersion);
	}
}
