/*
 * Checks, before the main replication run, that the job is a replication job and that its source
 * object is a backup object, then hands off to checkSourceRepository for the repository check. Any
 * exception from these checks is logged and returned as a failure marked retryable, unlike the
 * failover actions nearby, which disable retry.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackups;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ReplicationEnforceEarlyPreconditions.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ReplicationEnforceEarlyPreconditions extends AbstractEnforcePreconditionsForBackups {
    public static final String BEAN_NAME = "HypervReplicationEnforcePreconditionsBeforeLock";

    /**
     * Given to assertSupportedJob so that only replication jobs pass.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
        Job.TYPE.REPLICATION
    );

    /**
     * Given to assertSupportedSourceType so that only backup-object sources pass.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(
        ResourceConstants.TYPE.BACKUP_OBJECT
    );

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) 
    {
        try 
        {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);

            // The result of the repository check is returned unchanged as this action's response.
            return checkSourceRepository(job, sourceObject);
        } catch (Throwable t) {
            alerter.error(t);
            // Retry stays enabled here, so a failed precondition check can be run again.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
