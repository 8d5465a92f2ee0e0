/*
 * Carries out one virtual machine snapshot action from a request through virtualMachineService:
 * create, destroy, revert, or creating or reporting removal of a volatile object. run unpacks the
 * request and wraps any failure as VmwareDiscoveryServiceException, while doSnapshot picks the
 * service call by action and turns the outcome into a response.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;

import org.springframework.stereotype.Component;

@Component("VmwareSnapshotOperation")
public class SnapshotOperation extends AbstractVmwareDiscoveryOperation {

	public DoVmSnapshotActionResponse run(DoVmSnapshotActionRequest request) throws VmwareDiscoveryServiceException {
		try {
			// The cast requires the request's virtual machine to be a VMware VirtualMachine; any
			// other type throws, and the catch below wraps it.
			return doSnapshot(
                    request.getAction(),
					(VirtualMachine)request.getVirtualMachine(),
					request.getSnapshotId(),
					request.getSnapshotDescription()
			);
		} catch (Throwable t) {
			throw new VmwareDiscoveryServiceException(t);
		}
	}
	
	private DoVmSnapshotActionResponse doSnapshot(DoVmSnapshotActionRequest.SNAPSHOT_ACTION action, VirtualMachine vm, String snapshotId, String snapshotDescription) throws VirtualMachineServiceException {
        boolean result;
        // A null action makes the switch throw NullPointerException, which run wraps like any
        // other failure.
        switch (action) {
            case CREATE:
                // Only CREATE reports success as a boolean; a false result yields a failed
                // response.
                result = virtualMachineService.createSnapshot(vm, snapshotId, snapshotDescription);
                break;
            case DESTROY:
                virtualMachineService.removeSnapshot(vm, snapshotId);
                result = true; //exception will be thrown if failed
                break;
            case REVERT:
                virtualMachineService.revertVmToSnapshot(vm, snapshotId);
                result = true; //exception will be thrown if failed
                break;
            case CREATE_VOLATILE_OBJECT:
                virtualMachineService.createSnapshotVolatileObject(vm, snapshotId);
                result = true; //exception will be thrown if failed
                break;
            case REPORT_VOLATILE_OBJECT_REMOVAL:
                virtualMachineService.reportSnapshotVolatileObjectRemoval(vm, snapshotId);
                result = true; //exception will be thrown if failed
                break;
            default:
                // Any action constant without a case above ends here and reaches the caller as the
                // wrapped discovery exception.
                throw new FeatureNotSupportedException("unsupported action: " + action);
        }
        // Only the success path sets the snapshot id on the response, echoing the id from the
        // request.
        return result ? DoVmSnapshotActionResponse.succeeded().setSnapshotId(snapshotId)
                : DoVmSnapshotActionResponse.failed();
	}
}
