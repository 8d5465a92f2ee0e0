/*
 * Carries the result of resolving a transporter's VM: the VM, its discovery item and the host
 * info. empty() creates an instance with all three set to null. isValid returns true only when all
 * three are set, so callers should check it before relying on the getters.
 */
package com.company.product.hypervisors.vmware.job.run.action.dataCopy.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;

public class ResolveTransporterVmResponse {
	private VirtualMachine virtualMachine;
	private VmwareDiscoveryItem discoveryItem;
	private VmwareHypervisorHostInfo hostInfo;

	public static ResolveTransporterVmResponse empty() {
		return new ResolveTransporterVmResponse(null, null, null);
	}

	public ResolveTransporterVmResponse(VirtualMachine virtualMachine, VmwareDiscoveryItem discoveryItem, VmwareHypervisorHostInfo hostInfo) {
		this.virtualMachine = virtualMachine;
		this.discoveryItem = discoveryItem;
		this.hostInfo = hostInfo;
	}

	public boolean isValid() {
		return virtualMachine != null && discoveryItem != null && hostInfo != null;
	}

	public VirtualMachine getVirtualMachine() {
		return virtualMachine;
	}

	public VmwareDiscoveryItem getDiscoveryItem() {
		return discoveryItem;
	}

	public VmwareHypervisorHostInfo getHostInfo() {
		return hostInfo;
	}
}
