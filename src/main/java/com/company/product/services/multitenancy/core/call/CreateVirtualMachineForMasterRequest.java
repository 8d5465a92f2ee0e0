/*
 * Names a virtual machine by local id and hypervisor type for a given tenant uuid. All three
 * values are fixed in the constructor and there are no setters.
 */
package com.company.product.services.multitenancy.core.call;

import com.company.product.constants.CommonConstants;

public class CreateVirtualMachineForMasterRequest {
    private Long vmLocalId;

    private CommonConstants.HvType hvType;

    private String tenantUuid;

    /**
     * The argument order is hvType, vmLocalId, tenantUuid, which differs from the field order
     * above. Swapping arguments of different types fails to compile, but the types give no
     * protection against a wrong tenantUuid string.
     */
    public CreateVirtualMachineForMasterRequest(CommonConstants.HvType hvType, Long vmLocalId, String tenantUuid) {
        this.hvType = hvType;
        this.vmLocalId = vmLocalId;
        this.tenantUuid = tenantUuid;
    }

    public Long getVmLocalId() {
        return vmLocalId;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }
}
