/*
 * Handles the AWS step that cleans up after a failback job. It gives no savepoint VM vid, keeps
 * the temporary savepoint and reverts no power state. Its only work is to destroy the temporary
 * AMI recorded in the job context and to report that AMI's removal as a volatile object.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.hypervisors.aws.discovery.core.call.DestroyAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.operations.DestroyAmiOperation;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.run.processing.action.jobObject.AbstractFailbackJobCleanup;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FailbackJobCleanup.BEAN_NAME)
@Scope("prototype")
public class FailbackJobCleanup extends AbstractFailbackJobCleanup {

	// Members

	public static final String BEAN_NAME = "AwsFailbackJobCleanup";

	@Autowired
	private DestroyAmiOperation destroyAmiOperation;

	// Overriding Methods

	@Override
	protected String getVmVidOfSavePoint(RunJobObjectActionRequest request) {
		// Returns null for every request, so no savepoint VM vid is given to the base class.
		return null;
	}

	@Override
	protected boolean shouldRemoveTemporarySavePoint(RunJobObjectActionRequest request) {
		// The temporary savepoint is never marked for removal here.
		return false;
	}

	@Override
	protected void revertPowerState(RunJobObjectActionRequest request) {
		// Nothing to revert
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void cleanupSpecificObject(RunJobObjectActionRequest request) throws VolatileObjectServiceException {
		// Returns without action when the context has no temporary AMI vid or the AMI is no longer
		// in inventory.
		Ami ami = InventoryUtils.get(gr, request.getContext().getTemporaryAmiVid());
		if(ami == null)
			return;
				
		DestroyAmiRequest destroyAmiRequest = new DestroyAmiRequest().setAmi(ami);
		try {
			// The removal is reported only after the destroy succeeds. AWS discovery errors are
			// sent to the alerter and not rethrown, but a VolatileObjectServiceException from the
			// report still propagates.
			destroyAmiOperation.run(destroyAmiRequest);
			hypervisorDiscoveryService.reportRemovalVirtualMachineVolatileObject(ami);
		} catch (AwsDiscoveryServiceException e) {
			alerter.error(e);
		}
	}
}
