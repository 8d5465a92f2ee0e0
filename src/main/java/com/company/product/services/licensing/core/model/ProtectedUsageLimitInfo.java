/*
 * Value holder that pairs an allocated count with a new limit and the allocation unit type they
 * are measured in; all three are set at construction, may be null, and this class has no setters.
 */
package com.company.product.services.licensing.core.model;

import com.company.product.services.licensing.allocation.model.AllocationInfo;

public class ProtectedUsageLimitInfo {
    private Integer allocated;
    private Integer newLimit;
    private AllocationInfo.UNIT_TYPE unitType;

    public ProtectedUsageLimitInfo(Integer allocated, Integer newLimit, AllocationInfo.UNIT_TYPE unitType) {
        this.allocated = allocated;
        this.newLimit = newLimit;
        this.unitType = unitType;
    }

    public Integer getAllocated() {
        return this.allocated;
    }

    public Integer getNewLimit() {
        return this.newLimit;
    }

    public AllocationInfo.UNIT_TYPE getUnitType() {
        return this.unitType;
    }
}
