/*
 * Maps a snapshot request's action to the matching virtualMachineService call and turns the
 * outcome into a response. CREATE succeeds only when an instance ID is returned. Every other
 * supported action succeeds whenever its call returns without throwing. An unknown action throws
 * FeatureNotSupportedException, which run wraps like any other throwable, together with a failed
 * cast of the request's VM.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;

import org.springframework.stereotype.Component;

@Component("HypervSnapshotOperation")
public class SnapshotOperation extends AbstractHypervDiscoveryOperation {
    
    public DoVmSnapshotActionResponse run(DoVmSnapshotActionRequest request) throws HypervDiscoveryServiceException {
        
        try {
            // The request's VM is cast to the Hyper-V VirtualMachine type. A ClassCastException is
            // wrapped by the catch below.
            return doSnapshot(request.getAction(), (VirtualMachine) request.getVirtualMachine(), request.getSnapshotId(), request.getSnapshotDescription());
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }
    
    private DoVmSnapshotActionResponse doSnapshot(DoVmSnapshotActionRequest.SNAPSHOT_ACTION action, VirtualMachine vm, String snapshotId, String snapshotDescription) throws Exception {
        boolean result = false;
        String snapshotInstanceId;
        
        switch (action) {
        case CREATE:
            snapshotInstanceId = virtualMachineService.createSnapshot(vm, snapshotId, snapshotDescription);
            // A null instance ID gives a failed response rather than an exception.
            if (snapshotInstanceId != null) {
                result = true;
            }
            break;

        case DESTROY:
            // The outcome is not inspected, so success here only means the call did not throw; the
            // same holds for REVERT and both volatile-object actions.
            virtualMachineService.removeSnapshot(vm, snapshotId);
            result = true;
            break;

        case REVERT:
            virtualMachineService.revertVmToSnapshot(vm, snapshotId);
            result = true;
            break;

        case CREATE_VOLATILE_OBJECT:
            virtualMachineService.createSnapshotVolatileObject(vm, snapshotId);
            result = true;
            break;

        case REPORT_VOLATILE_OBJECT_REMOVAL:
            virtualMachineService.reportSnapshotVolatileObjectRemoval(vm, snapshotId);
            result = true;
            break;

        default:
            throw new FeatureNotSupportedException("unsupported action: " + action);
        }
        
        // A successful response carries the requested snapshotId, not the instance ID returned by
        // CREATE.
        return result ? DoVmSnapshotActionResponse.succeeded().setSnapshotId(snapshotId) : DoVmSnapshotActionResponse.failed();
    }
}
