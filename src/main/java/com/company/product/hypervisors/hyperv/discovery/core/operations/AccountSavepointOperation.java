/*
 * Records savepoints for a VM by passing the request's VM, savepoint UUIDs and add date straight
 * to SnapshotService.discover. Any failure, checked or unchecked, reaches the caller wrapped in
 * HypervDiscoveryServiceException.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.hyperv.discovery.core.services.snapshot.SnapshotServiceException;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HypervAccountSavepointOperation")
public class AccountSavepointOperation extends AbstractHypervDiscoveryOperation {

	@Autowired
	private SnapshotService snapshotService;


	public void run(AccountSavepointsRequest request) throws HypervDiscoveryServiceException {
		// The request accessors run inside the try, so a null request is also reported as
		// HypervDiscoveryServiceException.
		try {
			doAccount(request.getVm(), request.getSavepointUuids(), request.getSavepointAddDate());
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	private void doAccount(VirtualMachine vm, String[] savepointUuids, DateTime savepointAddDate) throws SnapshotServiceException {

		snapshotService.discover(vm, savepointUuids, savepointAddDate);
	}
}
