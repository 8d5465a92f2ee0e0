/*
 * Serializable mutable holder grouping host info keyed by host id, allocation info keyed by tenant
 * id, and a usage summary. It only stores and returns them.
 */
package com.company.product.services.licensing.allocation.model;

import java.io.Serializable;
import java.util.Map;

public class SupportData implements Serializable {

    private Map<String, UsedHostInfo> hostToInfo;  // hostId -> info
    private Map<String, AllocationInfo> tenantAllocationInfo; // tenantId -> info
    private UsageInfo usageInfo;

    /**
     * Returns the held map itself, not a copy, so edits through it change this object's state.
     */
    public Map<String, UsedHostInfo> getHostToInfo() {
        return hostToInfo;
    }

    public Map<String, AllocationInfo> getTenantAllocationInfo() {
        return tenantAllocationInfo;
    }

    public UsageInfo getUsageInfo() {
        return usageInfo;
    }

    public void setHostToInfo(Map<String, UsedHostInfo> hostToInfo) {
        this.hostToInfo = hostToInfo;
    }

    public void setTenantAllocationInfo(Map<String, AllocationInfo> tenantAllocationInfo) {
        this.tenantAllocationInfo = tenantAllocationInfo;
    }

    public void setUsageInfo(UsageInfo usageInfo) {
        this.usageInfo = usageInfo;
    }

    /**
     * The only constructor requires all three values, and setters can replace any of them later.
     */
    public SupportData(Map<String, UsedHostInfo> hostToInfo, Map<String, AllocationInfo> tenantAllocationInfo, UsageInfo usageInfo) {
        this.hostToInfo = hostToInfo;
        this.tenantAllocationInfo = tenantAllocationInfo;
        this.usageInfo = usageInfo;
    }
}
