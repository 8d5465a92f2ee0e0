/*
 * Reads a VM's current power state from Hyper-V by its UUID and saves it on the VM together with
 * an updated timestamp. Any failure, including a failed VM lookup, is wrapped in
 * HypervDiscoveryServiceException, and in that case the save call is never reached.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.utils.DatetimeUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;

import org.springframework.stereotype.Component;

@Component("HypervRefreshVmPowerStateOperation")
public class RefreshVmPowerStateOperation extends AbstractHypervDiscoveryOperation {

    public void run(VirtualMachine vm) throws HypervDiscoveryServiceException {
        try {
            vm = gr.reattach(vm);
            
            HypervService hypervService = HypervUtils.createHypervService(gr, vm);            
            Msvm_ComputerSystem hypervVm = HypervUtils.createVm(vm.getUuid(), hypervService);
            // Both values are set before gr.save, so the power state and its timestamp are saved
            // together or not at all.
            vm.setPowerState(HypervUtils.resolvePowerState(hypervVm)).setUpdated(DatetimeUtils.getCurrentDatetime());
            
            gr.save(vm);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }
}
