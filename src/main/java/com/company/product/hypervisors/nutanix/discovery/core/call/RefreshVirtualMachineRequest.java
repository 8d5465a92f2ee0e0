/*
 * Pairs a virtual machine with a StopListener in a plain AbstractRequest; both are fixed at
 * construction and handed back unchanged by the getters.
 */
package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;

public class RefreshVirtualMachineRequest extends AbstractRequest {

	private VirtualMachine virtualMachine;
	/**
	 * The listener is stored exactly as passed, so whatever handles the request sees the caller's
	 * own instance, including null.
	 */
	private StopListener stopListener;

	public RefreshVirtualMachineRequest(VirtualMachine virtualMachine, StopListener stopListener) {
		this.virtualMachine = virtualMachine;
		this.stopListener = stopListener;
	}

	public StopListener getStopListener() {
		return stopListener;
	}

	public VirtualMachine getVirtualMachine() {
		return virtualMachine;
	}
}
