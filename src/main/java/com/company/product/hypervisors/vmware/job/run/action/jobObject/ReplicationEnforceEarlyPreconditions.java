/*
 * Precondition check for replication jobs before the lock. It confirms the job is a replication
 * job and the source object is a backup object, then returns whatever checkSourceRepository
 * decides. Any throwable, including a failed type assertion, is logged and returned as a failure
 * that may be retried, unlike the non-retryable failures of the other actions in this package.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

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

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ReplicationEnforceEarlyPreconditions.BEAN_NAME)
@Scope("prototype")
public class ReplicationEnforceEarlyPreconditions extends AbstractEnforcePreconditionsForBackups {

	public static final String BEAN_NAME = "VmwareReplicationEnforcePreconditionsBeforeLock";

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobObjectRunContext.getJob();

			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			SourceObject sourceObject = jobObjectRunContext.getSourceObject();
			// A source object of any type other than BACKUP_OBJECT fails here and ends in the
			// retryable failure below.
			assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);

			return checkSourceRepository(job, sourceObject);
		} catch (Throwable t) {
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
		}
	}

	/**
	 * REPLICATION is the only accepted job type; the second set allows only the BACKUP_OBJECT
	 * source type.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION);
	private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

}
