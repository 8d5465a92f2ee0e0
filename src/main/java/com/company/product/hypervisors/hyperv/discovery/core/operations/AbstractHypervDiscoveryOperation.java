/*
 * Base for Hyper-V discovery operations that gives subclasses Spring-injected VM, volatile-object
 * and host services as protected fields. Anything else its subclasses use, such as gr and alerter,
 * is inherited from AbstractDiscoveryOperation.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.util.volatiles.VolatileObjectService;

import org.springframework.beans.factory.annotation.Autowired;

public abstract  class AbstractHypervDiscoveryOperation extends AbstractDiscoveryOperation {

	@Autowired
	protected VirtualMachineService virtualMachineService;

	@Autowired
	protected VolatileObjectService volatileObjectService;

	@Autowired
	protected HostService hostService;

}
