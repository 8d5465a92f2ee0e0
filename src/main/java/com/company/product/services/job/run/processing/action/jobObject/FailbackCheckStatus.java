/*
 * Checks, before a replica failback goes ahead, that the VM referenced by the job object's source
 * VID is in the FAILOVER replication state. The action accepts only REPLICA_FAILBACK jobs. It
 * reattaches the source object and loads that VM. In any other replication state it raises an
 * error alarm and returns a failed response carrying a localized message; otherwise it succeeds.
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
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr2;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FailbackCheckStatus.BEAN_NAME)
@Scope("prototype")
public class FailbackCheckStatus extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "FailbackCheckStatus";

    /**
     * Only REPLICA_FAILBACK jobs pass assertSupportedJob here, so any other job type is rejected
     * before the VM is read.
     */
    private static final Set<Job.TYPE>
            SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // The source object is reattached through the resolver before its source VID is read;
            // the VM is then loaded with getExisting rather than get, so this code has no null
            // branch.
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            VirtualMachine vm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            // Any state other than FAILOVER fails the action. The alarm and the returned message
            // share one descriptor, built for the FAILBACK activity and the VM's hypervisor type.
            if (vm.getReplicationState() != VirtualMachine.REPLICATION_STATE.FAILOVER) {
                JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.FAILBACK, vm.getHvType());
                BasicEvent event = new AlarmSr2(job, vm, jobTypeDescriptor);
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                // getSourceObject(true) supplies the object wording that is placed into the
                // localized message.
                return RunJobObjectActionResponse.failed(Lang.get("event.job.object.processing.vm.not.in.failover.state",
                        jobTypeDescriptor.getSourceObject(true)));
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (JobRunnerException e) {
            // A JobRunnerException from any step becomes a failed response; other exceptions are
            // not caught here and reach the caller.
            return RunJobObjectActionResponse.failed(e);
        }
    }

}
