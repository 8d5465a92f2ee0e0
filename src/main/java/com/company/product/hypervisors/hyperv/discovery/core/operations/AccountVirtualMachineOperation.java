/*
 * Discovers a single Hyper-V VM into the inventory and, for a tenant that is not the master,
 * mirrors it to the master inventory. run reattaches the discovery item and host through gr, then
 * doAccount builds a VmDiscoveryRequest stamped with the current time and passes it to
 * VirtualMachineService.discover. It then calls createVmInMasterIfAny and returns the reattached
 * VM. Failures in the master step are logged and swallowed, so the discovered VM is still
 * returned. Any other failure becomes HypervDiscoveryServiceException.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.core.call.UpdateAssignedVidRequest;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.utils.DatetimeUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HypervAccountVirtualMachineOperation")
public class AccountVirtualMachineOperation extends AbstractHypervDiscoveryOperation {

	@Autowired
	private TenantInventoryDiscoverService tenantInventoryDiscoverService;


	public AccountVirtualMachineResponse run(AccountVirtualMachineRequest request) throws HypervDiscoveryServiceException {
		try {
			VirtualMachine vm = doAccount(request.getVm(), gr.reattach(request.getDi()), gr.reattach(request.getHost()));
			return new AccountVirtualMachineResponse(vm);
		} catch(Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	private VirtualMachine doAccount(Msvm_ComputerSystem hypervVm, HypervDiscoveryItem di, HypervHost host) throws HypervDiscoveryServiceException {
		try {
			VmDiscoveryRequest request = new VmDiscoveryRequest(di, host, hypervVm, DatetimeUtils.getCurrentDatetime(), true);
			VirtualMachine discoveredVm = virtualMachineService.discover(request);

			createVmInMasterIfAny(discoveredVm);

			// The VM from discover is reattached before it is returned, as the host is inside
			// createVmInMasterIfAny.
			return gr.reattach(discoveredVm);
		} catch(Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}

	}

	/**
	 * All four checks must hold. A non-null master vid means the VM was already mirrored, so it is
	 * not created in the master again. The master copy is created from the local VM id and tenant
	 * identifier, and its new master vid is then paired with the host's master vid.
	 */
	private void createVmInMasterIfAny(VirtualMachine discoveredVm) {
		try {

			HypervHost host = gr.reattach(discoveredVm.getHost());
			if (MultitenancyInfoService.isMultitenancyModeEnabled()
				&& !MultitenancyInfoService.isMasterTenant()
				&& MultiTenantUtils.isAssignedHost(host)
				&& discoveredVm.getMasterTenantVid() == null) {

				VirtualMachine savedVm = (VirtualMachine)tenantInventoryDiscoverService.createVirtualMachineFromLocalToMaster(new CreateVirtualMachineForMasterRequest(CommonConstants.HvType.HYPERV, discoveredVm.getId(), MultitenancyInfoService.getTenantIdentifier()));

				tenantInventoryDiscoverService.updateAssignedVid(new UpdateAssignedVidRequest(savedVm.getMasterTenantVid(), host.getMasterTenantVid(), MultitenancyInfoService.getTenantIdentifier(), CommonConstants.HvType.HYPERV));
			}
		} catch (Throwable t) {
			// soft-fail if it's not possible to create or update multi-tenant objects.
			alerter.error(t);
		}
	}

}
