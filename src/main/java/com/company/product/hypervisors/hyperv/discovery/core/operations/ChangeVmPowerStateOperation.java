/*
 * Switches a Hyper-V VM on or off by casting the request's VM to the Hyper-V model and calling
 * VirtualMachineService with the initiateOnly flag unchanged. Any target state other than ON or
 * OFF, or a VM of another hypervisor type, ends in HypervDiscoveryServiceException.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

import org.springframework.stereotype.Component;

@Component("HypervChangeVmPowerStateOperation")
public class ChangeVmPowerStateOperation extends AbstractHypervDiscoveryOperation {


	public void run(ChangeVmPowerStateRequest request) throws HypervDiscoveryServiceException {
		try {
			doChangeVmPowerState(request);
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	private void doChangeVmPowerState(ChangeVmPowerStateRequest request) throws HypervDiscoveryServiceException {
		// A VM of another hypervisor type fails here with ClassCastException, which run wraps.
		VirtualMachine vm = (VirtualMachine)request.getVirtualMachine();
		VmSummaryProvider.POWER_STATE targetPowerState = request.getTargetPowerState();
		boolean initiateOnly = request.isInitiateOnly();
		switch (targetPowerState) {
			case ON:
				virtualMachineService.powerOnVm(vm, initiateOnly);
				break;
			case OFF:
				virtualMachineService.powerOffVm(vm, initiateOnly);
				break;
			// Power states other than ON and OFF are rejected instead of being ignored, so the
			// caller always learns that nothing changed.
			default:
				throw new FeatureNotSupportedException("unsupported target power state: " + targetPowerState);
		}
	}
}
