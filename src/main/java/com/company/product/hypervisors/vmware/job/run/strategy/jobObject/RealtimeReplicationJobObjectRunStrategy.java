/*
 * Registers this bean for VMware realtime replication job objects. It answers only the RUN action
 * type, with the transporter step followed by the data copy step, and lists both again in the same
 * order for post-run.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.SelectAndLockTransporters;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy.ReplicationDataCopy;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * The actions that replicate one VMware VM of a realtime replication job, run by the replication
 * action of its runner in the initial and the sync phase: the transporters are selected and locked,
 * then the data is copied. The runner locks the source and the replica itself.
 */
@Component(value = "VmwareRealtimeReplicationJobObjectRunStrategy")
public class RealtimeReplicationJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    /**
     * Looks up its own bean by name after injection, as the job strategy does, and registers it
     * under the same job type and hypervisor pair.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.REAL_TIME_REPLICATION, CommonConstants.HvType.VMWARE, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, final SourceObject sourceObject, final JobRunContext context) {
        // Any other action type is rejected before any action is created. A null type is simply
        // unequal here, so the message then reads unsupported action: null.
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.REAL_TIME_REPLICATION;
        // Each action is created once and the same instance goes into both lists, so whatever it
        // holds after the main run is still there in post-run.
        final JobObjectAction selectAndLockTransporters = create(type, SelectAndLockTransporters.BEAN_NAME);
        final JobObjectAction replicationDataCopy = create(type, ReplicationDataCopy.BEAN_NAME);

        // Main list first, post list second. A created action that lacks SupportsMainJoRun or
        // SupportsPostJoRun fails the cast with ClassCastException.
        return new GetJobObjectActionsResponse(
                CollectionUtils.arl((SupportsMainJoRun) selectAndLockTransporters, (SupportsMainJoRun) replicationDataCopy),
                CollectionUtils.arl((SupportsPostJoRun) selectAndLockTransporters, (SupportsPostJoRun) replicationDataCopy));
    }
}
