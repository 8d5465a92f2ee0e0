/*
 * Discovers one vCenter virtual machine, given by its managed object id, into the vCloud inventory
 * under a known virtual datacenter, vApp and storage profile. run passes the request's parts to
 * doAccount and wraps any failure in VcloudDiscoveryServiceException. doAccount builds a discovery
 * request inside a read on gr and opens a vCenter connection there. It then hands the request to
 * VirtualMachineService.discover outside the read, and closes the connection at the end whether or
 * not discovery succeeded.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vcloud.discovery.core.call.DiscoverVmRequest;
import com.company.product.hypervisors.vcloud.discovery.core.context.MergeVmDiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VcloudAccountVirtualMachineOperation")
public class AccountVirtualMachineOperation extends AbstractDiscoveryOperation {

	@Autowired
	private VirtualMachineService virtualMachineService;

	public AccountVirtualMachineResponse run(
			final AccountVirtualMachineRequest request)
			throws VcloudDiscoveryServiceException {
		try {
			VirtualMachine vm = doAccount(request.getMorId(), request.getVdc(),
					request.getVapp(), request.getStorageProfile());
			return new AccountVirtualMachineResponse(vm);
		} catch (Throwable t) {
			throw new VcloudDiscoveryServiceException(t);
		}
	}

	private VirtualMachine doAccount(final String morId,
			final VirtualDatacenter vdc, final Vapp vApp,
			final VdcStorageProfile storageProfile)
			throws VcloudDiscoveryServiceException {
		// One-element array, so the anonymous closure can hand the connection it opens to the
		// finally block below.
		final ServiceInstance[] si = { null };
		try {
			DiscoverVmRequest request = (DiscoverVmRequest) gr
					.readAndReturn(new ExecuteAndReturnClosure() {
						@Override
						@SuppressWarnings("unchecked")
						public <T> T execute() throws Exception {
							VirtualDatacenter localVdc = gr
									.reattach(vdc);
							// Connects to the vCenter that the reattached datacenter belongs to;
							// the vmwareVm handle built from this connection is still used by
							// discover, so the connection stays open until discover returns.
							si[0] = VcloudUtils
									.createServiceInstance(localVdc
											.getVirtualCenter());
							com.vmware.vim25.mo.VirtualMachine vmwareVm = VcloudUtils
									.createVm(morId, si[0]);

							// Each map holds a single entry keyed by morId, giving the merge
							// context the datacenter, vApp and storage profile for this one
							// machine; vApp and profile are passed as given, without reattaching.
							Map<String, VirtualDatacenter> vmToVdcMap = new HashMap<String, VirtualDatacenter>();
							vmToVdcMap.put(morId, localVdc);
							Map<String, Vapp> vmToVappMap = new HashMap<String, Vapp>();
							vmToVappMap.put(morId, vApp);
							Map<String, VdcStorageProfile> vmToProfileMap = new HashMap<String, VdcStorageProfile>();
							vmToProfileMap.put(morId, storageProfile);
							MergeVmDiscoveryContext context = new MergeVmDiscoveryContext(
									localVdc.getDiscoveryItem(), vmToVdcMap,
									vmToVappMap, vmToProfileMap);
							return (T) new DiscoverVmRequest(vmwareVm, context);
						}
					});
			return virtualMachineService.discover(request);
		} catch (Throwable t) {
			throw new VcloudDiscoveryServiceException(t);
		} finally {
			// Null when the closure failed before connecting, for example in reattach.
			if (si[0] != null) {
				si[0].close();
			}
		}
	}
}
