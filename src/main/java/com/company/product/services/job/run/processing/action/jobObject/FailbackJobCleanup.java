/*
 * Restores the power state of both VMs of a failback job object during cleanup, by overriding the
 * revertPowerState hook of the base failback cleanup action. The source VM is looked up by the
 * target VID and the replica VM by the source VID. Each one is powered on only when the run
 * context flags that it had been on.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FailbackJobCleanup.BEAN_NAME)
@Scope("prototype")
public class FailbackJobCleanup extends AbstractFailbackJobCleanup {

    public static final String BEAN_NAME = "FailbackJobCleanup";


    @Override
    protected void revertPowerState(RunJobObjectActionRequest request) {
        try {
            // Context flags decide which VMs are powered back on; a VM no longer found in
            // inventory is skipped without error.
            if (request.getContext().isSourceVmPowerOn()) {
                VirtualMachine sourceVm = InventoryUtils.get(gr, request.getContext().getSourceObject().getTargetVid());
                if (sourceVm != null) {
                    hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(sourceVm, true));
                }
            }
            if (request.getContext().isReplicaVmPowerOn()) {
                VirtualMachine replicaVm = InventoryUtils.get(gr, request.getContext().getSourceObject().getSourceVid());
                if (replicaVm != null) {
                    hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(replicaVm, true));
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

}
