/*
 * Prototype-scoped Spring cleanup step for AWS failback, built on the shared site recovery cleanup
 * base class. Its save point and power state hooks do nothing: no VM vid is given for a save
 * point, no temporary save point is to be removed, and power state is left as it is.
 * cleanupSpecificObject does the actual work. It destroys the temporary AMI recorded in the action
 * item context and then reports that AMI's removal as a volatile object.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.actionObject;

import com.company.product.hypervisors.aws.discovery.core.call.DestroyAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.operations.DestroyAmiOperation;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.AbstractSiteRecoveryCleanup;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryAwsFailbackActionCleanup")
@Scope("prototype")
public class SiteRecoveryFailbackActionCleanup extends AbstractSiteRecoveryCleanup {

    @Autowired
    private DestroyAmiOperation destroyAmiOperation;

    @Override
    protected String getVmVidOfSavePoint(RunSiteRecoveryActionItemRequest request) {
        return null;
    }

    @Override
    protected boolean shouldRemoveTemporarySavePoint(RunSiteRecoveryActionItemRequest request) {
        return false;
    }

    @Override
    protected void revertPowerState(RunSiteRecoveryActionItemRequest request) {
        // nothing to do
    }

    @Override
    protected void cleanupSpecificObject(RunSiteRecoveryActionItemRequest request) throws VolatileObjectServiceException {
        Ami ami = InventoryUtils.get(gr, request.getActionItemContext().getTemporaryAmiVid());
        // If no AMI exists for the temporary vid, there is nothing to clean, so the method returns
        // without error.
        if (ami == null) {
            return;
        }
        DestroyAmiRequest destroyAmiRequest = new DestroyAmiRequest().setAmi(ami);
        try {
            destroyAmiOperation.run(destroyAmiRequest);
            hypervisorDiscoveryService.reportRemovalVirtualMachineVolatileObject(ami);
        } catch (AwsDiscoveryServiceException e) {
            alerter.error(e);
        }
    }
}
