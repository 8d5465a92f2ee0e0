/*
 * Pairs a virtual machine configuration object from the generated API client with a discovery
 * item, as an async-capable request whose two values are fixed in the constructor.
 */
package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

public class AccountVirtualMachineRequest extends AsyncSupportedRequest {

    private GetDtoUhuraVmConfigDTO vm;
    /**
     * Holds the discovery item given to the constructor; getDi returns it unchanged.
     */
    private NutanixDiscoveryItem di;

    public AccountVirtualMachineRequest(GetDtoUhuraVmConfigDTO vm, NutanixDiscoveryItem di) {
        this.vm = vm;
        this.di = di;
    }

    public GetDtoUhuraVmConfigDTO getVm() {
        return vm;
    }

    public NutanixDiscoveryItem getDi() {
        return di;
    }
}
