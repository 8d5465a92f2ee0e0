/*
 * Destroys a VM in one of three ways: only the inventory record, only the physical VM, or both. A
 * failure to destroy the physical VM propagates, while the follow-up inventory step after it only
 * logs its failure. When anything fails and the request asks for it, a volatile object marked
 * obsolete at once is registered for the VM before the error is rethrown, wrapped.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.volatiles.HypervVolatileObjectServiceIntegration;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;

import org.springframework.stereotype.Component;

@Component("HypervDestroyVirtualMachineOperation")
public class DestroyVirtualMachineOperation extends AbstractHypervDiscoveryOperation {


	public void run(DestroyVirtualMachineRequest request) throws HypervDiscoveryServiceException {
		try {
			doDestroy(request.getVirtualMachine(), request.getDestroyType());
		} catch(Throwable t) {
			// The volatile object records the VM id and name under the Hyper-V VM type with the
			// GENERIC integration type. A failure to create it is only logged, so the original
			// error is still the one thrown.
			if (request.isCreateVolatileObjectOnFailure()) {
				VirtualMachine vm = request.getVirtualMachine();
				try {
					ReportObjectCreatedRequest request2 = new ReportObjectCreatedRequest()
						.setHvType (CommonConstants.HvType.HYPERV)
						.setIntegrationObjectType (HypervVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
						.setObjectType (HypervConstants.TYPE.HYPERV_VM)
						.setObjectIdentifier (vm.getId().toString())
						.setObjectName (vm.getName())
						.setObsoleteImmediately(true);
					volatileObjectService.create(request2);
				} catch (VolatileObjectServiceException ex) {
					alerter.error(ex);
				}
			}
			throw new HypervDiscoveryServiceException(t);
		}
	}

	private void doDestroy(com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine vm, DestroyVirtualMachineRequest.DESTROY_TYPE destroyType) throws HypervDiscoveryServiceException {
		switch (destroyType) {
			// Never throws, because a failed inventory removal is only logged.
			case INVENTORY_ONLY:
				try {
					virtualMachineService.remove(vm, false);
				} catch(Throwable t) {
					// soft fail.
					alerter.error(t);
				}
				break;
			// If destroyVm throws, the condition is left unchanged. Otherwise the record is kept
			// and marked NOT_FOUND rather than removed.
			case PHYSICAL_ONLY:
				virtualMachineService.destroyVm(vm);
				try {
					virtualMachineService.setVmCondition(vm, Hierarchical.CONDITION.NOT_FOUND, null);
				} catch(Throwable t) {
					// soft fail.
					alerter.error(t);
				}
				break;
			// Destroying comes first, so when it fails the inventory record is kept.
			case BOTH:
				virtualMachineService.destroyVm(vm);
				try {
					virtualMachineService.remove(vm, false);
				} catch(Throwable t) {
					// soft fail.
					alerter.error(t);
				}
				break;
			default:
				// Unknown destroy types fail loudly, so no destroy type is silently skipped.
				throw new FeatureNotSupportedException("unsupported destroy type: " + destroyType);
		}
	}

}
