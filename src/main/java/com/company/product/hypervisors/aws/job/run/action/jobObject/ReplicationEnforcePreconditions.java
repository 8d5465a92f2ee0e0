/*
 * Decides whether an edit to a replication job's source object moved its target LU. When the LU
 * vids differ, it compares the inventory objects they resolve to.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForReplicationJob;
import com.company.product.utils.ObjectUtils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Precondition checker for replication job
 */
@Component(ReplicationEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class ReplicationEnforcePreconditions extends AbstractEnforcePreconditionsForReplicationJob {

    public static final String BEAN_NAME = "AwsReplicationEnforcePreconditionsAfterLock";

    @SuppressWarnings("unchecked")
    @Override
    protected boolean isTargetLuDifferent(SourceObject sourceObject) {
        // A source object without edit changes never counts as moved.
        if (sourceObject.hasEditChanges()) {
            // If we use the same LU, there is no need to check inventory
            if (ObjectUtils.safeEquals(sourceObject.getTargetLuVid(), sourceObject.getTargetLuCurrentVid())) {
                return false;
            }

            // Different vids are not enough to count as moved. For example, vids "a" and "b" that
            // InventoryUtils.isSame treats as the same LU give false.
            Hierarchical targetLu = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
            Hierarchical targetCurrentLu = InventoryUtils.getExisting(gr, sourceObject.getTargetLuCurrentVid());
            return !InventoryUtils.isSame((Identifiable) targetLu, (Identifiable) targetCurrentLu);
        }
        return false;
    }

}
