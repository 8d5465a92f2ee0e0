/*
 * Links a master vid to its parent vid in master for one tenant and hypervisor type. All four
 * values are fixed in the constructor and exposed only through getters.
 */
package com.company.product.services.multitenancy.core.call;

import com.company.product.constants.CommonConstants;

public class UpdateAssignedVidRequest {
    private String tenantUuid;

    private String parentVidInMaster;

    private CommonConstants.HvType hvType;

    private String masterVid;

    /**
     * The first three arguments are all Strings. Their order, masterVid then parentVidInMaster
     * then tenantUuid, is checked only by the caller.
     */
    public UpdateAssignedVidRequest(String masterVid, String parentVidInMaster, String tenantUuid, CommonConstants.HvType hvType) {
        this.hvType = hvType;
        this.masterVid = masterVid;
        this.parentVidInMaster = parentVidInMaster;
        this.tenantUuid = tenantUuid;
    }

    public String getMasterVid() {
        return masterVid;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public String getParentVidInMaster() {
        return parentVidInMaster;
    }
}
