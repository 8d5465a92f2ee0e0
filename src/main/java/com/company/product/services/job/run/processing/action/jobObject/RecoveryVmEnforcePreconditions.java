/*
 * Decides whether a replica failover job object may proceed, using an ICT run. The job must be a
 * replica or real-time replica failover, and the source object must be of the VM type class. The
 * source item is resolved and passed to the ICT run. FAIL and SKIP are turned into failed or
 * skipped responses, and any other ICT result is a success. Throwables become retryable failures.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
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

@Component(RecoveryVmEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class RecoveryVmEnforcePreconditions
	extends AbstractEnforcePreconditionsForBackups
	{
	// region constants
	public static final String BEAN_NAME = "RecoveryVmEnforcePreconditionsAfterLock";
	/**
	 * The same two job types that the replica lock action accepts.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
		Job.TYPE.REPLICA_FAILOVER, Job.TYPE.REAL_TIME_REPLICA_FAILOVER
	);
	// endregion

	// region actions
	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
		{
		try
			{
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobObjectRunContext.getJob();
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			SourceObject sourceObject = jobObjectRunContext.getSourceObject();
			assertSupportedSourceTypeClass(sourceObject, InventoryTypeProvider.TYPE_CLASS.VM);

			// Fetched with getExisting and handed to ICT. The backup precondition variant passes
			// null instead.
			Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
			RunIctOnSourceObjectResponse response = runIctOnJobObject(sourceObject, job, sourceItem, jobObjectRunContext);
			// Both early returns take the retry flag from the ICT response and use the same
			// localized ICT reason.
			if (response.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL)
				{
				return RunJobObjectActionResponse.failed()
					.setCanRetry(response.shouldRetry())
					.setReason(Lang.get("services.jobrunner.jo.action.preconditions.reason.ict"));
				}
			else if (response.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP)
				{
				return RunJobObjectActionResponse.skipRun()
					.setCanRetry(response.shouldRetry())
					.setReason(Lang.get("services.jobrunner.jo.action.preconditions.reason.ict"));
				}
			// No repository check follows here, unlike in the backup precondition actions.
			return RunJobObjectActionResponse.succeeded();
			}
		catch (Throwable t)
			{
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
			}
		}
	// endregion
	}
