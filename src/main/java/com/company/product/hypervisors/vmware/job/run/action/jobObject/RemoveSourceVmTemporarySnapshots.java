/*
 * Gives the shared temporary-snapshot cleanup its VMware details. The volatile object type is
 * always the VMware snapshot type, and a source is identified by the VM's plugin identifier.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractRemoveSourceVmTemporarySnapshots;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RemoveSourceVmTemporarySnapshots.BEAN_NAME)
@Scope("prototype")
public class RemoveSourceVmTemporarySnapshots extends AbstractRemoveSourceVmTemporarySnapshots {

	public final static String BEAN_NAME = "VmwareRemoveSourceVmTemporarySnapshots";

	@Override
	protected HasTypeId getSnapshotVolatileObjectType(Identifiable identifiable) {
		// The argument is ignored; every source gets the same snapshot type.
		return VmwareConstants.TYPE.VMWARE_SNAPSHOT;
	}

	@Override
	protected String getSourceVolatileObjectIdentifier(Identifiable identifiable) {
		// The cast assumes the identifiable is a VMware VirtualMachine; any other type throws
		// ClassCastException.
		return ((VirtualMachine) identifiable).getPluginIdentifier();
	}

}
