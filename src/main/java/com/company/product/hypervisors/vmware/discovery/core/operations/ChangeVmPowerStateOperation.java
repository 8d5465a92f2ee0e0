/*
 * Changes a virtual machine's power state. Target ON maps to powerOnVm and OFF maps to powerOffVm
 * on the virtual machine service, and the request's initiateOnly flag is passed through unchanged.
 * Any other target state raises FeatureNotSupportedException, which run wraps in
 * VmwareDiscoveryServiceException together with every other failure.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.VmwareDiscoveryItemService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VmwareChangeVmPowerStateOperation")
public class ChangeVmPowerStateOperation extends AbstractVmwareDiscoveryOperation {

    @Autowired
    VmwareDiscoveryItemService vmwareDiscoveryItemService;

    public void run(ChangeVmPowerStateRequest request) throws VmwareDiscoveryServiceException {
        try {
            doChangeVmPowerState(request);
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    private void doChangeVmPowerState(final ChangeVmPowerStateRequest request) throws VirtualMachineServiceException{

        // The cast expects the VMware VirtualMachine model. Any other implementation throws
        // ClassCastException, which run then wraps.
        VirtualMachine vm = (VirtualMachine) request.getVirtualMachine();
        VmSummaryProvider.POWER_STATE targetPowerState = request.getTargetPowerState();
        boolean initiateOnly = request.isInitiateOnly();

        // A null target state makes the switch throw NullPointerException, and run wraps that as
        // well.
        switch (targetPowerState) {
            case ON:
                virtualMachineService.powerOnVm(vm, initiateOnly);
                break;
            case OFF:
                virtualMachineService.powerOffVm(vm, initiateOnly);
                break;
            // Only ON and OFF are handled, so any further POWER_STATE value ends here.
            default:
                throw new FeatureNotSupportedException("unsupported target power state: " + targetPowerState);
        }

    }
}
