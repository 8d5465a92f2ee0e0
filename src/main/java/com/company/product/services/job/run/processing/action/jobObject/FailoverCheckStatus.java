/*
 * Refuses a replica failover when the VM referenced by the source VID is already in the FAILOVER
 * replication state. Regular and real-time failover jobs are both accepted. The action reattaches
 * the source object and loads the VM. If its state is FAILOVER, it raises an error alarm and
 * returns a failed response with a localized message; any other state succeeds. The condition is
 * the inverse of the failback status check.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr1;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FailoverCheckStatus.BEAN_NAME)
@Scope("prototype")
public class FailoverCheckStatus extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "FailoverCheckStatus";

    /**
     * Both REPLICA_FAILOVER and REAL_TIME_REPLICA_FAILOVER jobs pass assertSupportedJob; any other
     * type is rejected before the VM is read.
     */
    private static final Set<Job.TYPE>
            SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILOVER, Job.TYPE.REAL_TIME_REPLICA_FAILOVER);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            VirtualMachine vm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            // Only FAILOVER fails the action; a VM in any other replication state passes.
            if (vm.getReplicationState() == VirtualMachine.REPLICATION_STATE.FAILOVER) {
                // The descriptor is built for the REPLICATION activity and the VM's hypervisor
                // type. It supplies both the alarm and the object wording in the returned message.
                JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.REPLICATION, vm.getHvType());
                BasicEvent event = new AlarmSr1(job, vm, jobTypeDescriptor);
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                return RunJobObjectActionResponse.failed(Lang.get("event.site.recovery.action.item.processing.vm.in.failover.state",
                        jobTypeDescriptor.getSourceObject(true)));
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (JobRunnerException e) {
            // A JobRunnerException becomes a failed response; other exceptions are not caught and
            // reach the caller.
            return RunJobObjectActionResponse.failed(e);
        }
    }

}
