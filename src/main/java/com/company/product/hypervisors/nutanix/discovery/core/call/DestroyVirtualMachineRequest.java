/*
 * Describes a virtual machine to destroy and which of three destroy types to apply, built with the
 * no-argument constructor and chained setters that return this.
 */
package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.request.VolatileObjectAwareRequest;

public class DestroyVirtualMachineRequest extends VolatileObjectAwareRequest {

	private VirtualMachine virtualMachine;

	public enum DESTROY_TYPE {
		INVENTORY_ONLY, PHYSICAL_ONLY, BOTH
	}

	/**
	 * Defaults to BOTH, so a request built without setDestroyType uses that choice; passing null
	 * to the setter replaces the default with null.
	 */
	private DESTROY_TYPE destroyType = DESTROY_TYPE.BOTH;

	public DestroyVirtualMachineRequest() {

	}

	public DESTROY_TYPE getDestroyType() {
		return destroyType;
	}

	public DestroyVirtualMachineRequest setDestroyType(DESTROY_TYPE destroyType) {
		this.destroyType = destroyType;
		return this;
	}

	public VirtualMachine getVirtualMachine() {
		return virtualMachine;
	}

	public DestroyVirtualMachineRequest setVirtualMachine(VirtualMachine virtualMachine) {
		this.virtualMachine = virtualMachine;
		return this;
	}
}
