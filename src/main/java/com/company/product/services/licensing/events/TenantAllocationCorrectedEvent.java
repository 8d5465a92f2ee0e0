/*
 * Defines a transient event, registered through @EventObject, that carries a tenant allocation map
 * keyed by string; unlike the alarms beside it, it sets no title or description.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.licensing.allocation.model.AllocationInfo;

import java.util.Map;

@EventObject(
        uuid = "8A9E9EF14261D4F8014262332AB40001",
        id = "licensing.tenant.allocation.corrected",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class TenantAllocationCorrectedEvent extends AbstractEvent {

	private Map<String, AllocationInfo> newAllocation;
	
	public TenantAllocationCorrectedEvent(
			Map<String, AllocationInfo> newAllocation) {
		// The map is stored and returned as the same reference, so later changes to the caller's
		// map show through getNewAllocation.
		this.newAllocation = newAllocation;
	}

	public Map<String, AllocationInfo> getNewAllocation() {
		return newAllocation;
	}
}
