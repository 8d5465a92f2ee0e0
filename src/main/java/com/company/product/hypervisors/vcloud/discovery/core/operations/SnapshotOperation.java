/*
 * Carries out a snapshot action on a vCloud virtual machine. The request's machine is cast to the
 * vCloud model and the action is dispatched to the matching VirtualMachineService call. The
 * outcome is turned into a succeeded or failed response, and any exception is rethrown as a
 * VcloudDiscoveryServiceException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VcloudSnapshotOperation")
public class SnapshotOperation extends AbstractDiscoveryOperation {

   @Autowired
   private VirtualMachineService virtualMachineService;

   public DoVmSnapshotActionResponse run(DoVmSnapshotActionRequest request) throws VcloudDiscoveryServiceException {
      try {
         // The cast fails with a ClassCastException if the request holds some other kind of
         // machine; the catch below wraps that too.
         return doSnapshot(request.getAction(), (VirtualMachine) request.getVirtualMachine(),
               request.getSnapshotId(), request.getSnapshotDescription());
      }
      catch (Throwable t) {
         throw new VcloudDiscoveryServiceException(t);
      }
   }

   private DoVmSnapshotActionResponse doSnapshot(DoVmSnapshotActionRequest.SNAPSHOT_ACTION action, VirtualMachine vm, String snapshotId, String snapshotDescription) throws VirtualMachineServiceException {
      boolean result;
      // A null action makes the switch throw a NullPointerException, which also ends up wrapped.
      switch (action) {
         case CREATE:
            // Only CREATE reports a result through its return value. Every other action counts as
            // success once its call returns and signals failure only by throwing.
            result = virtualMachineService.createSnapshot(vm, snapshotId, snapshotDescription);
            break;
         case DESTROY:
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
            // Any enum constant not listed above lands here and is wrapped by run like any other
            // failure.
            throw new FeatureNotSupportedException("unsupported action: " + action);
      }
      // A success echoes the requested snapshot id; for example, a CREATE that returns false
      // yields a failed response with no id.
      return (result ? DoVmSnapshotActionResponse.succeeded().setSnapshotId(snapshotId) : DoVmSnapshotActionResponse.failed());
   }
}
