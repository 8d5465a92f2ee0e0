/*
 * Supplies the replication precondition step with its test for whether the target location has
 * changed. A change counts only when the source object has pending edits and its desired and
 * current target ids refer to different inventory objects.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForReplicationJob;
import com.company.product.utils.ObjectUtils;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ReplicationEnforcePreconditions.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ReplicationEnforcePreconditions extends AbstractEnforcePreconditionsForReplicationJob {
	public static final String BEAN_NAME = "HypervReplicationEnforcePreconditionsAfterLock";

	@Override
	protected boolean isTargetLuDifferent(SourceObject sourceObject) {
		// Without pending edits the target is never treated as changed.
		if (sourceObject.hasEditChanges()) {
			// Equal ids answer at once, without any inventory lookup.
			if (ObjectUtils.safeEquals(sourceObject.getTargetLuVid(), sourceObject.getTargetLuCurrentVid())) {
				return false;
			}

			Hierarchical targetLu = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
			Hierarchical targetCurrentLu = InventoryUtils.getExisting(gr, sourceObject.getTargetLuCurrentVid());

			// Comparison uses isSame on the looked-up objects rather than their ids, so the result
			// is false whenever isSame reports both ids as the same object.
			return !InventoryUtils.isSame((Identifiable) targetLu, (Identifiable) targetCurrentLu);
		}

		return false;
	}
}
