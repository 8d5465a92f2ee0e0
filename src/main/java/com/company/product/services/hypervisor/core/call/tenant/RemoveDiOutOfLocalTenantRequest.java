/*
 * Groups what is needed to take a discovery item out of a local tenant: its vid, a list of
 * transporter host master vids, the tenant UUID and the hypervisor type. All four values come in
 * through the constructor, and there are no setters.
 */
package com.company.product.services.hypervisor.core.call.tenant;

import com.company.product.constants.CommonConstants;

import java.util.List;

public class RemoveDiOutOfLocalTenantRequest {
    private String vid;
    private List<String> transporterHostMasterVid;
    private String tenantUuid;
    private CommonConstants.HvType hvType;

    /**
     * Stores each argument as passed, including the list reference and any nulls; the order of the
     * assignments has no effect.
     */
    public RemoveDiOutOfLocalTenantRequest(String vid, List<String> transporterHostMasterVid, String tenantUuid,
                                           CommonConstants.HvType hvType) {
        this.vid = vid;
        this.tenantUuid = tenantUuid;
        this.hvType = hvType;
        this.transporterHostMasterVid = transporterHostMasterVid;
    }

    public String getVid() {
        return vid;
    }

    public List<String> getTransporterHostMasterVid() {
        return transporterHostMasterVid;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }
}
