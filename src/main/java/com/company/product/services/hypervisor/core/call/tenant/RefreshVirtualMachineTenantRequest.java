/*
 * Names one virtual machine by its masterVidVm value, together with a tenant UUID and a
 * CommonConstants.HvType hypervisor type. Each setter returns the same instance so the request can
 * be built in one chain; no field is checked or given a default.
 */
package com.company.product.services.hypervisor.core.call.tenant;

import com.company.product.constants.CommonConstants;

public class RefreshVirtualMachineTenantRequest {
    private String tenantUuid;
    private String masterVidVm;
    /**
     * Stays null unless setHvType is called, so readers of getHvType must allow for a missing
     * type.
     */
    private CommonConstants.HvType hvType;

    public String getTenantUuid() {
        return tenantUuid;
    }

    public RefreshVirtualMachineTenantRequest setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
        return this;
    }

    public String getMasterVidVm() {
        return masterVidVm;
    }

    public RefreshVirtualMachineTenantRequest setMasterVidVm(String masterVidVm) {
        this.masterVidVm = masterVidVm;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public RefreshVirtualMachineTenantRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }
}
