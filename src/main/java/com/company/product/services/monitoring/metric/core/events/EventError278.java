/*
 * Persistent error event for one monitored item, allowed at ERROR or WARNING severity. The parent
 * constructor fills in the item id, rParam and vid. The title gets the item's name, and the
 * description gets the name followed by the caller's reason text.
 */
package com.company.product.services.monitoring.metric.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.monitoring.interfaces.ItemMonitorable;

@EventObject(id = "error278", uuid = "504527F4169111EBADC10242AC120002", isTransient = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError278 extends AbstractMonitoringEvent {

	public EventError278(ItemMonitorable itemMonitorable, long rParam, String reason) {
		super(itemMonitorable, rParam);
		setL7Title("notification.error278.title", itemMonitorable.getName());
		setL7Description("notification.error278.text", itemMonitorable.getName(), reason);
	}

}
