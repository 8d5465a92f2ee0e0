/*
 * Wraps a single CountHolder passed to the constructor, with no setter to replace it.
 */
package com.company.product.services.event.mining.call;

public class CountByAlarmSeverityResponse {
	private CountHolder stats;

	public CountByAlarmSeverityResponse(CountHolder stats) {
		this.stats = stats;
	}

	public CountHolder getStats() {
		return stats;
	}
}
