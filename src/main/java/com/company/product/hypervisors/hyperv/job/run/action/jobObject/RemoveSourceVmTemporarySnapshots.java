/*
 * Gives the shared temporary snapshot removal step its Hyper-V details. It supplies the object
 * type that marks a temporary snapshot and the identifier of the source VM the snapshots belong
 * to. Both are hooks called by the base class.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractRemoveSourceVmTemporarySnapshots;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RemoveSourceVmTemporarySnapshots.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RemoveSourceVmTemporarySnapshots extends AbstractRemoveSourceVmTemporarySnapshots {
	public static final String BEAN_NAME = "HypervRemoveSourceVmTemporarySnapshots";

	@Override
	protected HasTypeId getSnapshotVolatileObjectType(Identifiable sourceItem) {
		// The same snapshot type is returned whatever item is passed in.
		return HypervConstants.TYPE.HYPERV_SNAPSHOT;
	}

	@Override
	protected String getSourceVolatileObjectIdentifier(Identifiable sourceItem) {
		// The cast assumes the source item is a VirtualMachine, and any other type throws
		// ClassCastException.
		VirtualMachine sourceVm = (VirtualMachine) sourceItem;
		return sourceVm.getPluginIdentifier();
	}
}
