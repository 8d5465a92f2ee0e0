/*
 * Bundles a tenant id, hypervisor type, monitored VM items and hosts for a single monitoring usage
 * update. The integration passes the tenant id with the VM items, and again with the hosts, to the
 * licensed-units service.
 */
package com.company.product.services.licensing.allocation.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;

import java.util.Collection;

public class AddMonitoringStateRequest {
    private Long tenantId;
    private Collection<LicensedUnitIdentifier> usedVmItems;
    private CommonConstants.HvType hvType;
    private Collection<UsedHostInfo> usedHosts;

    /**
     * Every field is assigned here and there are no setters, so the stored collection references
     * are fixed after construction.
     */
    public AddMonitoringStateRequest(Long tenantId, CommonConstants.HvType hvType, Collection<LicensedUnitIdentifier> usedVmItems,
            Collection<UsedHostInfo> usedHosts) {
        this.tenantId = tenantId;
        this.hvType = hvType;
        this.usedVmItems = usedVmItems;
        this.usedHosts = usedHosts;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public Collection<LicensedUnitIdentifier> getUsedVmItems() {
        return usedVmItems;
    }

    public Collection<UsedHostInfo> getUsedHosts() {
        return usedHosts;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

}
