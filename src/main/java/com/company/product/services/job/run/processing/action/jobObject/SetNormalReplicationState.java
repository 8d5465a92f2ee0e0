/*
 * Sets the replication state of the job object's source virtual machine to NORMAL and saves it
 * inside a write closure. It reports success, or a non-retryable failure after alerting on any
 * throwable.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(SetNormalReplicationState.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SetNormalReplicationState extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "SetNormalReplicationState";

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            // The source VID is expected to name a virtual machine, and the lookup happens before
            // the write.
            VirtualMachine vm = InventoryUtils.getExisting(gr, request.getContext().getSourceObject().getSourceVid());
            gr.write(() -> {
                // The VM is fetched again through gr inside the write closure, and that instance
                // is the one changed and saved.
                VirtualMachine finalVm = gr.reattach(vm);
                finalVm.setReplicationState(VirtualMachine.REPLICATION_STATE.NORMAL);
                gr.save(finalVm);
            });
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

}
