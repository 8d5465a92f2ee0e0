/*
 * Records savepoints on a virtual machine by passing the request's VM, savepoint UUIDs and add
 * date to the virtual machine service's addSavepoint. It is registered as the Spring component
 * "VmwareAccountSavepointOperation".
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

@Component("VmwareAccountSavepointOperation")
public class AccountSavepointOperation extends AbstractVmwareDiscoveryOperation {

    public void run(AccountSavepointsRequest request) throws VmwareDiscoveryServiceException {
        // Every Throwable, errors included, is wrapped in VmwareDiscoveryServiceException, so
        // callers deal with one exception type.
        try {
            doAccount(request.getVm(), request.getSavepointUuids(), request.getSavepointAddDate());
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    private void doAccount(final VirtualMachine vm, final String[] savepointUuids, final DateTime savepointAddDate)
            throws VirtualMachineServiceException {

        virtualMachineService.addSavepoint(vm, savepointUuids, savepointAddDate);
    }
}
