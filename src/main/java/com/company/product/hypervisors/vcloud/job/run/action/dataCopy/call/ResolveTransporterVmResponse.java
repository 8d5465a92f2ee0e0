/*
 * Carries the outcome of resolving a transporter VM: the VM, its discovery item and host info, any
 * of which may be null.
 */
package com.company.product.hypervisors.vcloud.job.run.action.dataCopy.call;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;

public class ResolveTransporterVmResponse {
	private VirtualMachine virtualMachine;
	private DiscoveryItem discoveryItem;
	private HostInfo hostInfo;
	
	/**
	 * All three fields null marks that no VM was found.
	 */
	public static ResolveTransporterVmResponse empty() {
		return new ResolveTransporterVmResponse(null, null, null);
	}
	
	public ResolveTransporterVmResponse(VirtualMachine virtualMachine, DiscoveryItem discoveryItem, HostInfo hostInfo) {
		this.virtualMachine = virtualMachine;
		this.discoveryItem = discoveryItem;
		this.hostInfo = hostInfo;
	}
	
	/**
	 * True only when all three parts are present, so both the empty response and any partial one
	 * are invalid.
	 */
	public boolean isValid() { return virtualMachine != null && discoveryItem != null && hostInfo != null; }
	
	public VirtualMachine getVirtualMachine() { return virtualMachine; }
	
	public DiscoveryItem getDiscoveryItem() { return discoveryItem; }
	
	public HostInfo getHostInfo() { return hostInfo; }
}
