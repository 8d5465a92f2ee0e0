/*
 * After a successful job object run, reports the VM referenced by the source object's target VID
 * to the hypervisor discovery service as a removed volatile object. When the job object did not
 * succeed, nothing is reported and the action still succeeds. A VolatileObjectServiceException
 * from the report is logged and returned as a failed response with an empty message.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ForgetVolatileObject.BEAN_NAME)
@Scope("prototype")
public class ForgetVolatileObject extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "ForgetVolatileObject";

    @Autowired
    protected HypervisorDiscoveryService hypervisorDiscoveryService;


    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // The success flag is checked before any lookup, so for an unsuccessful job object neither
        // the source object nor the VM is read.
        if (request.getContext().isSuccess()) {
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
            try {
                hypervisorDiscoveryService.reportRemovalVirtualMachineVolatileObject(vm);
            } catch (VolatileObjectServiceException e) {
                alerter.error(e);
                return RunJobObjectActionResponse.failed("");
            }
        }

        return RunJobObjectActionResponse.succeeded();
    }
}
