/*
 * Persistent (non-transient) error event for one monitored item, allowed at ERROR or WARNING
 * severity. The parent constructor fills in the item id, rParam and vid. The localized title and
 * description keys are then both filled with the item's name.
 */
package com.company.product.services.monitoring.metric.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.monitoring.interfaces.ItemMonitorable;

@EventObject(id = "error277", uuid = "50452538169111EBADC10242AC120002", isTransient = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError277 extends AbstractMonitoringEvent {

	public EventError277(ItemMonitorable itemMonitorable, long rParam) {
		super(itemMonitorable, rParam);
		setL7Title("notification.error277.title", itemMonitorable.getName());
		setL7Description("notification.error277.text", itemMonitorable.getName());
	}

}
