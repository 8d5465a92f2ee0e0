/*
 * Persistent error event, allowed at ERROR or WARNING severity, that reports a category of
 * inventory rather than a single item.
 */
package com.company.product.services.monitoring.metric.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(id = EventError335.NAME, uuid = "1D6C23C4589411EBAE930242AC130002", isTransient = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError335 extends AbstractMonitoringEvent {

	public static final String NAME = "error335";

	// Uses the no-arg parent constructor, so lParam, rParam and related vids stay null.
	public EventError335(NAME_TYPE type) {
		setL7Title("notification.error335.title");
		setL7Description("notification.error335.text", type.toString());
	}

	public enum NAME_TYPE {
		VMS("VMs"),
		HOSTS("hosts"),
		DATASTORES("datastores");

		String value;

		NAME_TYPE(String value) {
			this.value = value;
		}

		/**
		 * Returns the display label, so for example HOSTS puts "hosts" into the description.
		 */
		@Override
		public String toString() {
			return value;
		}
	}

}
