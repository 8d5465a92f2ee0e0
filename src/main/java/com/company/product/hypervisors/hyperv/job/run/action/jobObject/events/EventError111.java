/*
 * Defines the error111 event, which supports warning, error, info and debug severities. Its
 * localized title names an action and a VM, and its description carries a detail reason.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8D64B92B02C94A5483A16A9D80AE981E", id = "error111", supportedSeverities = {
		PlatformEventConstants.SEVERITY.WARNING,
		PlatformEventConstants.SEVERITY.ERROR,
		PlatformEventConstants.SEVERITY.INFO,
		PlatformEventConstants.SEVERITY.DEBUG})
public class EventError111 extends AbstractEvent
{
	// All three arguments are passed straight into the localized title and text.
	public EventError111(String actionName, String vmName, String detailReason)
	{
		setL7Title("notification.error111.title", actionName, vmName);
		setL7Description("notification.error111.text", detailReason);
	}
}
