/*
 * Removes a Nutanix VM from inventory, from the hypervisor, or from both, depending on the
 * request's destroy type. If any step throws, run can first report the VM to VolatileObjectService
 * as an immediately obsolete object. It then always rethrows the failure wrapped in
 * NutanixDiscoveryServiceException. In doDestroy, failures of the inventory steps are only
 * alerted, while a failing physical destroy reaches run.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.volatiles.NutanixVolatileObjectServiceIntegration;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("NutanixDestroyVirtualMachineOperation")
public class DestroyVirtualMachineOperation extends AbstractNutanixDiscoveryOperation {
    @Autowired
    protected VolatileObjectService volatileObjectService;

    public void run(final DestroyVirtualMachineRequest request) throws NutanixDiscoveryServiceException {
        try {
            doDestroy(request.getVirtualMachine(), request.getDestroyType());
        } catch (final Throwable t) {
            // Runs only when the request asks for it. The VM is recorded by its id and name as a
            // generic Nutanix VM object marked obsolete at once.
            if (request.isCreateVolatileObjectOnFailure()) {
                final VirtualMachine vm = request.getVirtualMachine();

                try {
                    final ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                            .setHvType(CommonConstants.HvType.NUTANIX)
                            .setIntegrationObjectType(NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                            .setObjectType(NutanixConstants.TYPE.NUTANIX_VM)
                            .setObjectIdentifier(vm.getId().toString())
                            .setObjectName(vm.getName())
                            .setObsoleteImmediately(true);

                    this.volatileObjectService.create(createRequest);
                } catch (final VolatileObjectServiceException e) {
                    alerter.error(e);
                }
            }

            throw new NutanixDiscoveryServiceException(t);
        }
    }

    private void doDestroy(final com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine vm,
            final DestroyVirtualMachineRequest.DESTROY_TYPE destroyType) throws NutanixDiscoveryServiceException {
        switch (destroyType) {
            case INVENTORY_ONLY:
                // Inventory-only removal swallows its own errors after alerting, so this case
                // never reaches run's failure path.
                try {
                    this.virtualMachineService.remove(vm, false);

                } catch (final Throwable t) {
                    alerter.error(t);
                }
                break;
            case PHYSICAL_ONLY:
                // destroyVm errors are not caught here. A failed physical destroy skips the
                // condition update and goes to run's failure handling.
                this.virtualMachineService.destroyVm(vm);
                try {
                    // After a successful physical destroy, the inventory record is kept but marked
                    // NOT_FOUND.
                    this.virtualMachineService.setVmCondition(vm, Hierarchical.CONDITION.NOT_FOUND, null);
                } catch (final Throwable t) {
                    alerter.error(t);
                }
                break;
            case BOTH:
                // The physical destroy comes first. If it throws, the inventory record is left in
                // place, and the later removal of that record only alerts on failure.
                this.virtualMachineService.destroyVm(vm);
                try {
                    this.virtualMachineService.remove(vm, false);
                } catch (final Throwable t) {
                    alerter.error(t);
                }
                break;
            default:
                // Any destroy type added later without a case here fails with
                // FeatureNotSupportedException, which run wraps.
                throw new FeatureNotSupportedException("unsupported destroy type: " + destroyType);
        }
    }
}
