/*
 * Gathers the per-type responses of one assignTransporters run, keyed by transporter type; a
 * second addResponse for the same type replaces the first.
 */
package com.company.product.services.multitenancy.discovery.call;

import com.company.product.api.services.transporter.dto.TransporterHostDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssignTransportersResponse
{
	private Map<TransporterHostDto.TYPE, AssignTransportersPerTypeResponse> typesProcessed;

	public void addResponse(TransporterHostDto.TYPE type, AssignTransportersPerTypeResponse res)
	{
		if (typesProcessed == null) {
			typesProcessed = new HashMap<>();
		}
		typesProcessed.put(type, res);
	}

	/**
	 * A response with no types added counts as an error, which is what a request with a null
	 * transporter list returns.
	 */
	public boolean hasError()
	{
		if (typesProcessed == null) {
			return true;
		} else {
			Collection<AssignTransportersPerTypeResponse> values = typesProcessed.values();
			return values.stream().anyMatch(AssignTransportersPerTypeResponse::hasError);
		}
	}

	/**
	 * Returns the transporters which could not be assigned to the target tenant because other tenants block them.
	 */
	public List<TransporterHostDto> getTransporterUnassignedFailed()
	{
		List<TransporterHostDto> result = new ArrayList<>();
		if (typesProcessed == null) {
			return result;
		}
		// Only BLOCKING_BY_OTHERS entries are flattened here. OTHER_ERROR entries and types that
		// failed critically, and so hold no entries, add nothing.
		for (AssignTransportersPerTypeResponse response : typesProcessed.values()) {
			result.addAll(response.getAssignResult(AssignTransportersPerTypeResponse.ASSIGN_RESULT.BLOCKING_BY_OTHERS));
		}

		return result;
	}
}
