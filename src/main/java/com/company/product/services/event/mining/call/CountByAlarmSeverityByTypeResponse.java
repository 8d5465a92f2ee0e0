/*
 * Holds a map from Long keys to CountHolder counts. The map is set once through the constructor
 * and read back through the getter.
 */
package com.company.product.services.event.mining.call;

import java.util.Map;

public class CountByAlarmSeverityByTypeResponse {
	private Map<Long, CountHolder> stats;

	public CountByAlarmSeverityByTypeResponse(Map<Long, CountHolder> stats) {
		this.stats = stats;
	}

	public Map<Long, CountHolder> getStats() {
		return stats;
	}
}
