/*
 * Destroys a virtual machine on the hypervisor, in the inventory, or both, depending on the
 * destroy type. A failure of the physical destroy propagates to run, but failures of the inventory
 * updates that follow are only alerted. When run catches a failure and the request asks for it,
 * the VM is reported as a volatile object that is obsolete immediately. The original error is then
 * rethrown, wrapped.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.volatiles.VmwareVolatileObjectServiceIntegration;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;

import org.springframework.stereotype.Component;

@Component("VmwareDestroyVirtualMachineOperation")
public class DestroyVirtualMachineOperation extends AbstractVmwareDiscoveryOperation {

    public void run(DestroyVirtualMachineRequest request) throws VmwareDiscoveryServiceException {
        try {
            doDestroy(request.getVirtualMachine(), request.getDestroyType());
        } catch (Throwable t) {
            // The report identifies the VM by its id and name. If the report itself fails, that
            // failure is only alerted, so the original error is still the one thrown.
            if (request.isCreateVolatileObjectOnFailure()) {
                VirtualMachine vm = request.getVirtualMachine();
                try {
                    ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                            .setHvType(CommonConstants.HvType.VMWARE)
                            .setIntegrationObjectType(VmwareVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                            .setObjectType(VmwareConstants.TYPE.VM)
                            .setObjectIdentifier(vm.getId().toString())
                            .setObjectName(vm.getName())
                            .setObsoleteImmediately(true);
                    volatileObjectService.create(createRequest);
                } catch (VolatileObjectServiceException e) {
                    alerter.error(e);
                }
            }
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    private void doDestroy(final VirtualMachine vm, final DestroyVirtualMachineRequest.DESTROY_TYPE destroyType)
            throws VirtualMachineServiceException {

        switch (destroyType) {
            // A removal failure is swallowed here, so run returns normally and the volatile-object
            // report is not made.
            case INVENTORY_ONLY:
                try {
                    virtualMachineService.remove(vm, false);
                } catch (Throwable t) {
                    alerter.error(t);
                }
                break;
            case PHYSICAL_ONLY:
                // If destroyVm throws, the condition update is skipped and the error reaches run.
                // On success the VM is kept in the inventory but marked NOT_FOUND.
                virtualMachineService.destroyVm(vm);
                try {
                    virtualMachineService.setVmCondition(vm, Hierarchical.CONDITION.NOT_FOUND, null);
                } catch (Throwable t) {
                    alerter.error(t);
                }
                break;
            case BOTH:
                // Inventory removal is tried only after the physical destroy succeeds, so a failed
                // destroy leaves the inventory entry in place.
                virtualMachineService.destroyVm(vm);
                try {
                    virtualMachineService.remove(vm, false);
                } catch (Throwable t) {
                    alerter.error(t);
                }
                break;
            // Any value other than the three handled types throws here, and a null destroy type
            // makes the switch throw NullPointerException. Both are wrapped by run.
            default:
                throw new FeatureNotSupportedException("unsupported destroy type: " + destroyType);
        }
    }

}
