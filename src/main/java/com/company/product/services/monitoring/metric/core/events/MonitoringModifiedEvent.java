/*
 * Transient, silent event allowed at INFO, ERROR or WARNING severity. It extends AbstractEvent
 * directly, so it carries no item parameters or related vids. The title and description both use
 * the same localization key.
 */
package com.company.product.services.monitoring.metric.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id = "monitoringEdit", uuid = "CDE17E5465FD11EBAE930242AC130002",
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING},
		isTransient = true, isSilent = true)
public class MonitoringModifiedEvent extends AbstractEvent {

	public MonitoringModifiedEvent() {
		setL7Title("monitoring.event.di.update.started.text");
		setL7Description("monitoring.event.di.update.started.text");
	}
}
