/*
 * For a replica failover job, records on the source AMI the vid of the object the failover
 * produced, which FailbackGetReplicaVm later reads back. The AMI is looked up by the source
 * object's source vid, given the source object's target vid as its failover target, and saved.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ApplyFailoverTargetInstanceToAmi.BEAN_NAME)
@Scope(value = ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class ApplyFailoverTargetInstanceToAmi extends AbstractJobObjectAction implements SupportsMainJoRun {
    public static final String BEAN_NAME = "ApplyFailoverTargetInstanceToAmi";

    /**
     * Only REPLICA_FAILOVER jobs are listed as supported.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.REPLICA_FAILOVER
    );

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            Ami ami = InventoryUtils.get(gr, sourceObject.getSourceVid());
            // A missing AMI is skipped without error and the action still succeeds.
            if (ami != null) {
                ami.setFailoverTargetVid(sourceObject.getTargetVid());
                gr.save(ami);
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Any failure is explicitly marked not retryable.
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }
}
