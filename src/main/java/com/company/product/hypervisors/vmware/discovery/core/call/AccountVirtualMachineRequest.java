/*
 * Pairs a morId string with a Datacenter model in an AsyncSupportedRequest. Both fields are set
 * once by the constructor and have only getters, so the request cannot be retargeted after
 * creation.
 */
package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class AccountVirtualMachineRequest extends AsyncSupportedRequest {
    private String morId;
    private Datacenter datacenter;

    public AccountVirtualMachineRequest(String morId, Datacenter datacenter) {
        this.morId = morId;
        this.datacenter = datacenter;
    }

    public String getMorId() {
        return morId;
    }

    public Datacenter getDatacenter() {
        return datacenter;
    }

}
