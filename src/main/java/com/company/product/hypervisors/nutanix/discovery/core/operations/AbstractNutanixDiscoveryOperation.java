/*
 * Base for the Nutanix discovery operations that follows the shared discovery operation contract
 * and gives subclasses an injected VirtualMachineService.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractNutanixDiscoveryOperation extends AbstractDiscoveryOperation {
    @Autowired
    protected VirtualMachineService virtualMachineService;
}
