/*
 * Wraps a single VM configuration DTO as the response to creating a virtual machine. The vm field
 * starts null and is set through a chained setter.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

public class CreateVirtualMachineResponse {
    private GetDtoUhuraVmConfigDTO vm;


    public GetDtoUhuraVmConfigDTO getVm() {
        return vm;
    }

    public CreateVirtualMachineResponse setVm(GetDtoUhuraVmConfigDTO vm) {
        this.vm = vm;
        return this;
    }

    @Override
    public String toString() {
        return "CreateVirtualMachineResponse{\n" +
                " vm=" + vm.toString() +
                '}';
    }
}
