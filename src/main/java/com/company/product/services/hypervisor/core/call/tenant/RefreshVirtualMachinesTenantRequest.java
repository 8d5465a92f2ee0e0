/*
 * Plural form of the single-VM tenant refresh request: a tenant UUID, a list of masterVidVm values
 * and a CommonConstants.HvType. Setters chain by returning this, and every field is null until
 * set.
 */
package com.company.product.services.hypervisor.core.call.tenant;

import com.company.product.constants.CommonConstants;

import java.util.List;

public class RefreshVirtualMachinesTenantRequest {
    private String tenantUuid;
    /**
     * The list reference is stored and returned as given, so changes the caller makes to the list
     * after setMasterVidVms show through getMasterVidVms.
     */
    private List<String> masterVidVms;
    private CommonConstants.HvType hvType;

    public String getTenantUuid() {
        return tenantUuid;
    }

    public RefreshVirtualMachinesTenantRequest setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
        return this;
    }

    public List<String> getMasterVidVms() {
        return masterVidVms;
    }

    public RefreshVirtualMachinesTenantRequest setMasterVidVms(List<String> masterVidVms) {
        this.masterVidVms = masterVidVms;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public RefreshVirtualMachinesTenantRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }
}
