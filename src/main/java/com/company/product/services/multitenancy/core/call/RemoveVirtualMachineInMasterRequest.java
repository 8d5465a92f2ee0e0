/*
 * Names a vid, a tenant uuid and a hypervisor type. All three are set once in the constructor and
 * are only readable afterwards.
 */
package com.company.product.services.multitenancy.core.call;

import com.company.product.constants.CommonConstants;

public class RemoveVirtualMachineInMasterRequest {
    private String vid;

    private String tenantUuid;

    private CommonConstants.HvType hvType;

    /**
     * The first two arguments are both Strings. Passing tenantUuid and vid in the wrong order
     * compiles and silently swaps them.
     */
    public RemoveVirtualMachineInMasterRequest(String vid, String tenantUuid, CommonConstants.HvType hvType) {
        this.vid = vid;
        this.tenantUuid = tenantUuid;
        this.hvType = hvType;
    }

    public String getVid() {
        return vid;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }
}
