/*
 * Destroys a vCloud virtual machine or vApp on the platform, removes it from inventory, or both,
 * as the request's destroy type selects. run delegates to doDestroy. When that throws and the
 * request asks for it, run first reports the item to VolatileObjectService, then rethrows the
 * original failure wrapped in VcloudDiscoveryServiceException. In doDestroy only the physical
 * destroy call lets its failure propagate; the inventory removal or condition update after it is
 * logged through alerter and swallowed.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.call.DestroySourceItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VappServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vcloud.volatiles.VcloudVolatileObjectServiceIntegration;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VcloudDestroySourceItemOperation")
public class DestroySourceItemOperation extends AbstractDiscoveryOperation {

	@Autowired
	protected VolatileObjectService volatileObjectService;

	@Autowired
	protected VirtualMachineService virtualMachineService;

	@Autowired
	protected VappService vappService;

	public void run(final DestroySourceItemRequest request)
			throws VcloudDiscoveryServiceException {
		try {
			doDestroy(request.getSourceItem(), request.getDestroyType());
		} catch (Throwable t) {
			// A failure while reporting is only logged, so the caller still sees the destroy error
			// and not the reporting error.
			if (request.isCreateVolatileObjectOnFailure()) {
				SourceItem sourceItem = request.getSourceItem();
				try {
					// Any item that is not a VirtualMachine is reported with the vApp type; the
					// item's id and name identify it, and the obsolete-immediately flag is set.
					ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
							.setHvType(CommonConstants.HvType.VCLOUD)
							.setIntegrationObjectType(
									VcloudVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC
											.toString())
							.setObjectType(
									sourceItem instanceof VirtualMachine ? VcloudConstants.TYPE.VCLOUD_VM
											: VcloudConstants.TYPE.VCLOUD_VAPP)
							.setObjectIdentifier(sourceItem.getId().toString())
							.setObjectName(sourceItem.getName())
							.setObsoleteImmediately(true);
					volatileObjectService.create(createRequest);
				} catch (VolatileObjectServiceException e) {
					alerter.error(e);
				}
			}

			throw new VcloudDiscoveryServiceException(t);
		}
	}

	private void doDestroy(SourceItem sourceItem, DestroySourceItemRequest.DESTROY_TYPE destroyType)
			throws VirtualMachineServiceException, VappServiceException {

		// A source item that is neither VirtualMachine nor Vapp passes through every case with no
		// action. A null destroyType throws NullPointerException here, which run wraps.
		switch (destroyType) {
		case INVENTORY_ONLY:
			// Inventory-only removal never throws out of doDestroy, because any error is logged,
			// so run completes normally.
			try {
				if (sourceItem instanceof VirtualMachine) {
					virtualMachineService.remove(
							(VirtualMachine) sourceItem, false);
				} else if (sourceItem instanceof Vapp) {
					vappService.remove((Vapp) sourceItem, false);
				}
			} catch (Throwable t) {
				alerter.error(t);
			}
			break;
		case PHYSICAL_ONLY:
			if (sourceItem instanceof VirtualMachine) {
				// A failing destroy propagates to run and skips the NOT_FOUND update; a failing
				// NOT_FOUND update after a successful destroy is logged, and the operation still
				// succeeds.
				virtualMachineService
						.destroyVm((VirtualMachine) sourceItem);
				try {
					virtualMachineService
							.setCondition(
									(VirtualMachine) sourceItem,
									Hierarchical.CONDITION.NOT_FOUND, null);
				} catch (Throwable t) {
					alerter.error(t);
				}
			} else if (sourceItem instanceof Vapp) {
				Vapp vapp = (Vapp) sourceItem;
				vappService.destroyVapp(vapp);
				try {
					vappService.setCondition(vapp,
							Hierarchical.CONDITION.NOT_FOUND, null);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}
			break;
		case BOTH:
			if (sourceItem instanceof VirtualMachine) {
				// Same order as PHYSICAL_ONLY, but the inventory entry is removed instead of being
				// marked NOT_FOUND.
				virtualMachineService
						.destroyVm((VirtualMachine) sourceItem);
				try {
					virtualMachineService.remove(
							(VirtualMachine) sourceItem, false);
				} catch (Throwable t) {
					alerter.error(t);
				}
			} else if (sourceItem instanceof Vapp) {
				Vapp vapp = (Vapp) sourceItem;
				vappService.destroyVapp(vapp);
				try {
					vappService.remove(vapp, false);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}
			break;
		default:
			throw new FeatureNotSupportedException(
					"unsupported destroy type: " + destroyType);
		}
	}
}
