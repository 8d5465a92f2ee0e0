/*
 * Fails a replication job object when its replica virtual machine is in the FAILOVER replication
 * state, and raises an error alarm for it. When no replica is recorded the action is skipped, and
 * otherwise it succeeds. The class is a prototype-scoped Spring component. Its run method resolves
 * the job, then the source object, then the replica from the request context.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr3;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ReplicationCheckStatus.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ReplicationCheckStatus extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "ReplicationCheckStatus";

    /**
     * Only replication jobs are accepted, and the check runs before any inventory lookup.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            // A source object with no target VID has no replica to inspect, so the action reports
            // skipped rather than failed.
            if (sourceObject.getTargetVid() == null) {
                return RunJobObjectActionResponse.skipped();
            }

            VirtualMachine replicaVm = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
            // Only the FAILOVER state leads to the alarm and a failed response; every other
            // replication state falls through to success.
            if (replicaVm.getReplicationState() == VirtualMachine.REPLICATION_STATE.FAILOVER) {
                Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

                BasicEvent event;
                // The label passed to the alarm depends on the source. A virtual machine gets the
                // source-object wording described for replication on its hypervisor type, and
                // anything else gets the localized common.backup text.
                if (sourceItem instanceof VirtualMachine) {
                    JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.REPLICATION, ((VirtualMachine) sourceItem).getHvType());
                    event = new AlarmSr3(job, sourceItem, replicaVm, jobTypeDescriptor.getSourceObject(false));
                } else {
                    event = new AlarmSr3(job, sourceItem, replicaVm, Lang.get("common.backup"));
                }

                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                return RunJobObjectActionResponse.failed();
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (JobRunnerException e) {
            return RunJobObjectActionResponse.failed(e);
        }
    }

}
