/*
 * Discovers snapshots of one VM. run takes the VM, savepoint uuids and add date from the request,
 * builds a Nutanix API client for that VM, and passes them all to SnapshotService.discover. Any
 * Throwable, including errors from building the client, reaches callers wrapped in
 * NutanixDiscoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;

import nutanix.v2.ApiClient2;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("NutanixAccountSavepointOperation")
public class AccountSavepointOperation extends AbstractNutanixDiscoveryOperation {
    @Autowired
    private SnapshotService snapshotService;

    public void run(final AccountSavepointsRequest request) throws NutanixDiscoveryServiceException {
        try {
            doAccount(request.getVm(), request.getSavepointUuids(), request.getSavepointAddDate());
        } catch (final Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    private void doAccount(final VirtualMachine vm, final String[] savepointUuids, final DateTime savepointAddDate) throws Exception {
        // The client is built from the VM together with the resolver gr, which is inherited from
        // the base operation because this class does not declare it.
        final ApiClient2 apiClient = NutanixUtils.createApiClient(gr, vm);

        this.snapshotService.discover(vm, savepointUuids, savepointAddDate, apiClient);
    }
}
