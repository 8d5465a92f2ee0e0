/*
 * Registers this bean with the job runner service under the realtime replication job type and
 * VMware, and answers getJobActions with two ordered lists of actions. The first list is the main
 * run and ends with the realtime replication actions. The second list is the post-run. The four
 * actions built up front appear in both lists. The lock action comes first in the main run and
 * last in post-run, so it brackets every other action of the job.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.RunRealtimeReplicationActions;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.CollectionUtils;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * Runs a VMware realtime replication job: after the steps, the transporter load and the plugins are
 * set up, one runner for each VM replicates it until the job is stopped.
 */
@Component("VmwareRealtimeReplicationJobRunStrategy")
public class RealtimeReplicationJobRunStrategy extends AbstractJobRunStrategy {

    /**
     * Runs once after injection. The bean is fetched from the bean factory by its own bean name,
     * so the runner service receives the bean as the container hands it out, not the plain this
     * reference.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.REAL_TIME_REPLICATION, CommonConstants.HvType.VMWARE,
                (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.REAL_TIME_REPLICATION;
        // Actions used in both phases are created once, so what the main run sets up is what
        // post-run sees.
        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");

        // The first list gives the main-run order and the second the post-run order. Each cast
        // picks the interface that phase calls, so an action that lacks that interface fails with
        // ClassCastException while the lists are built, before anything runs.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, RunRealtimeReplicationActions.BEAN_NAME)
                ),
                CollectionUtils.arl(
                        (SupportsPostRun) manageJobTransporterLoad,
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) create(type, "RunIctAfterJobRun"),
                        (SupportsPostRun) lockJob
                )
        );
    }
}
