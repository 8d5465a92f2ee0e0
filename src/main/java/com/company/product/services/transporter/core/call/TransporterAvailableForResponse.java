/*
 * Answer to an availability check: an overall boolean plus availability details in a map keyed by
 * string. Both are fixed at construction, but the map is stored by reference, so its entries can
 * still change through whoever holds it.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;

import java.util.Map;

public class TransporterAvailableForResponse {
	private final boolean isTransporterAvailable;
	private final Map<String, AvailabilityInfo> availabilityInfo;

	public boolean isTransporterAvailable() {
		return isTransporterAvailable;
	}

	public Map<String, AvailabilityInfo> getAvailabilityInfo() {
		return availabilityInfo;
	}

	public TransporterAvailableForResponse(boolean isTransporterAvailable, final Map<String, AvailabilityInfo> availabilityInfo) {
		this.isTransporterAvailable = isTransporterAvailable;
		this.availabilityInfo = availabilityInfo;
	}
}
