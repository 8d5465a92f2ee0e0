/*
 * Reads one virtual machine's current power state from its live endpoint and saves it on the
 * stored VM together with a fresh update timestamp.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.ServiceInstance;

import org.springframework.stereotype.Component;

@Component("VmwareRefreshVmPowerStateOperation")
public class RefreshVmPowerStateOperation extends AbstractVmwareDiscoveryOperation {
    public void run(VirtualMachine vm) throws VmwareDiscoveryServiceException {
        try {
            // try-with-resources closes the connection even when the lookup or save fails; every
            // failure is wrapped in VmwareDiscoveryServiceException.
            try (final ServiceInstance serviceInstance = VmwareUtils.createServiceInstance(gr, vm)) {
                vm = gr.reattach(vm);
                final com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vm.getMorId(), serviceInstance);
                // A missing runtime passes null into convertPowerState instead of failing here.
                final VirtualMachineRuntimeInfo runtime = vmwareVm.getRuntime();
                vm
                    .setPowerState(
                        VmwareUtils.convertPowerState(
                            runtime == null ? null : runtime.getPowerState()))
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(vm);
            }
        } catch (final Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }
}
