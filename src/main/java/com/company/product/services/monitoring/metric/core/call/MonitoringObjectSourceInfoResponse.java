/*
 * Read-only holder for a list of LicensedUnitIdentifier items and a collection of UsedHostInfo,
 * both supplied once through the constructor. No setters exist, but both collections are kept by
 * reference.
 */
package com.company.product.services.monitoring.metric.core.call;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;

import java.util.Collection;
import java.util.List;

public class MonitoringObjectSourceInfoResponse {
    private List<LicensedUnitIdentifier> sourceVmItems;
    private Collection<UsedHostInfo> usedHosts;


    /**
     * Stores both arguments as passed, including null; later changes to the caller's collections
     * are visible through the getters.
     */
    public MonitoringObjectSourceInfoResponse(List<LicensedUnitIdentifier> sourceVmItems, Collection<UsedHostInfo> usedHosts) {
        this.sourceVmItems = sourceVmItems;
        this.usedHosts = usedHosts;
    }

    public List<LicensedUnitIdentifier> getSourceVmItems() {
        return sourceVmItems;
    }

    public Collection<UsedHostInfo> getUsedHosts() {
        return usedHosts;
    }
}
