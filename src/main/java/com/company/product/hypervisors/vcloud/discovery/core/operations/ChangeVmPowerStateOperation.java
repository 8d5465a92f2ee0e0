/*
 * Powers a vCloud virtual machine on or off through VirtualMachineService, following the target
 * power state in a hypervisor-neutral request.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VcloudChangeVmPowerStateOperation")
public class ChangeVmPowerStateOperation extends AbstractDiscoveryOperation {

	@Autowired
	private VirtualMachineService virtualMachineService;

	/**
	 * Every failure, including the unsupported-state error thrown below, reaches the caller
	 * wrapped in VcloudDiscoveryServiceException.
	 */
	public void run(final ChangeVmPowerStateRequest request)
			throws VcloudDiscoveryServiceException {
		try {
			doChangeVmPowerState(request);
		} catch (Throwable t) {
			throw new VcloudDiscoveryServiceException(t);
		}
	}

	private void doChangeVmPowerState(final ChangeVmPowerStateRequest request)
			throws VirtualMachineServiceException {
		// The request's VM must be the vCloud model class; any other implementation fails here
		// with ClassCastException.
		VirtualMachine vm = (VirtualMachine) request.getVirtualMachine();
		VmSummaryProvider.POWER_STATE targetPowerState = request.getTargetPowerState();
		boolean initiateOnly = request.isInitiateOnly();
		// Only ON and OFF are handled, with initiateOnly passed through unchanged to the service;
		// a null target state throws NullPointerException at this switch.
		switch (targetPowerState) {
		case ON:
			virtualMachineService.powerOnVm(vm, initiateOnly);
			break;
		case OFF:
			virtualMachineService.powerOffVm(vm, initiateOnly);
			break;
		default:
			throw new FeatureNotSupportedException(
					"unsupported target power state: " + targetPowerState);
		}
	}
}
