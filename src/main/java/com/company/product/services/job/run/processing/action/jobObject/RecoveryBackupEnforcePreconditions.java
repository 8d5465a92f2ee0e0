/*
 * Runs the checks for a backup-object recovery job object and turns their outcome into an action
 * response. It checks the job type and the source type, then the tape-backup-to-VM job. Next comes
 * an ICT run on the job object, whose FAIL or SKIP result ends the action early. Only after ICT
 * lets the object through does checkSourceRepository give the final answer. Any throwable becomes
 * a retryable failure.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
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

@Component(RecoveryBackupEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class RecoveryBackupEnforcePreconditions
	extends AbstractEnforcePreconditionsForBackups
	{
	// region constants
	public static final String BEAN_NAME = "RecoveryBackupEnforcePreconditionsAfterLock";
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
		Job.TYPE.RECOVERY_VMS, Job.TYPE.FLASH_BOOT, Job.TYPE.RECOVERY_VMS_FROM_TAPE
	);
	/**
	 * Only backup objects are accepted as source objects.
	 */
	private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(
		ResourceConstants.TYPE.BACKUP_OBJECT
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
			assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);
			assertSupportedRecoveryTapeBackupToVmJob(job);

			// null is passed as the source item, where the replica failover variant passes the
			// resolved inventory item.
			RunIctOnSourceObjectResponse response = runIctOnJobObject(sourceObject, job, null, jobObjectRunContext);
			// FAIL becomes a failure and SKIP a skipped run. Both take their retry flag from the
			// ICT response and carry the same localized reason.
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

			// Reached for any ICT result other than FAIL or SKIP.
			return checkSourceRepository(job, sourceObject);
			}
		catch (Throwable t)
			{
			// Throwables from the assertions, ICT or the repository check end up here as retryable
			// failures.
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
			}
		}
	// endregion
	}
