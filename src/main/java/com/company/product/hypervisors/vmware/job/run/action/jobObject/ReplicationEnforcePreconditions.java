/*
 * Decides, for the base class's replication precondition checks, whether an edited source object's
 * target placement differs from the current one. Only an object with edit changes can differ.
 * Resource pools are lifted to their first parent that is not a resource pool before the
 * comparison.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForReplicationJob;
import com.company.product.utils.ObjectUtils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ReplicationEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class ReplicationEnforcePreconditions extends AbstractEnforcePreconditionsForReplicationJob {

	public static final String BEAN_NAME = "VmwareReplicationEnforcePreconditionsAfterLock";

	@Override
	protected boolean isTargetLuDifferent(SourceObject sourceObject) {
		if (sourceObject.hasEditChanges()) {
			// Equal vids, including both null, short-circuit to false without any inventory
			// lookup.
			if (ObjectUtils.safeEquals(sourceObject.getTargetLuVid(), sourceObject.getTargetLuCurrentVid())) {
				return false;
			}

			Hierarchical targetLu = (Hierarchical) InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
			Hierarchical targetCurrentLu = (Hierarchical) InventoryUtils.getExisting(gr, sourceObject.getTargetLuCurrentVid());

			// Example: moving from pool A to pool B, both under host H, lifts both to H, so isSame
			// holds and the method returns false.
			if (targetLu instanceof ResourcePool) {
				targetLu = ((ResourcePool) targetLu).getFirstNonResourcePoolParent();
			}
			if (targetCurrentLu instanceof ResourcePool) {
				targetCurrentLu = ((ResourcePool) targetCurrentLu).getFirstNonResourcePoolParent();
			}

			return !InventoryUtils.isSame((Identifiable) targetLu, (Identifiable) targetCurrentLu);
		}

		return false;
	}

}
