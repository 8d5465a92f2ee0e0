/*
 * Supplies the source objects for transporter detection during failback. It takes the action
 * objects from the action run context. When the failback goes to the original location, it points
 * each object's target host vid at the original host of its replica VM. If a lookup finds nothing
 * or fails, the object keeps its current target vid.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryVmwareFailbackDetectTransporterAvailability")
@Scope("prototype")
public class FailbackDetectTransporterAvailability extends AbstractDetectTransporterAvailability {

    @Override
    List<? extends SourceObject> getSourceObjects(RunSiteRecoveryActionRequest request) {
        List<SourceObject> sourceObjects = request.getActionRunContext().getActionObjects();
        // For failback to the original location, point each source object at the replica's original host
        if (!SiteRecoveryActionUtils.isFailbackToOriginalLocation(request.getSiteRecoveryActionWithDetails())) {
            return sourceObjects;
        }
        for (SourceObject sourceObject : sourceObjects) {
            // The objects returned by the context are changed in place rather than copied.
            sourceObject.setTargetLuVid(getFailbackOriginalLuVid(sourceObject));
        }
        return sourceObjects;
    }

    private String getFailbackOriginalLuVid(SourceObject sourceObject){
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualMachine replicaVm = InventoryUtils.get(gr, sourceObject.getSourceVid());
                    // If the replica VM is not found or has no original info, the current target
                    // vid is returned, so the object is left as it was.
                    if(replicaVm != null && replicaVm.getOriginalInfo() != null){
                        return (T) replicaVm.getOriginalInfo().getLuVid();
                    }
                    return (T) sourceObject.getTargetLuVid();
                }
            });
        } catch (Exception e){
            // Any exception during the lookup also falls back to the current target vid after its
            // stack trace is printed, so one bad object does not stop detection.
            e.printStackTrace();
            return sourceObject.getTargetLuVid();
        }
    }
}
