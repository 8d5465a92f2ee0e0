/*
 * Checks whether a recovery job object may proceed, and lets checkSourceRepository decide the
 * answer. The job must be one of three recovery types and pass the tape-backup-to-VM job check.
 * The source object must be a backup object. No ICT step is run here. Any throwable, from the
 * checks or the repository step, becomes a retryable failure.
 */
package com.company.product.services.job.run.processing.action.jobObject;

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

@Component(RecoveryBackupEnforceEarlyPreconditions.BEAN_NAME)
@Scope("prototype")
public class RecoveryBackupEnforceEarlyPreconditions
	extends AbstractEnforcePreconditionsForBackups
	{
	// region constants
	public static final String BEAN_NAME = "RecoveryBackupEnforcePreconditionsBeforeLock";
	/**
	 * The backup lock action accepts only RECOVERY_VMS and RECOVERY_VMS_FROM_TAPE. FLASH_BOOT is
	 * accepted here.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
		Job.TYPE.RECOVERY_VMS, Job.TYPE.FLASH_BOOT, Job.TYPE.RECOVERY_VMS_FROM_TAPE
	);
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
			// The tape job check runs here before the source type check. The other backup
			// precondition class runs them in the opposite order.
			assertSupportedRecoveryTapeBackupToVmJob(job);

			// The source object is used as given by the context, without reattaching it.
			SourceObject sourceObject = jobObjectRunContext.getSourceObject();
			assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);

			// Whatever checkSourceRepository answers is returned unchanged.
			return checkSourceRepository(job, sourceObject);
			}
		catch (Throwable t)
			{
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
			}
		}
	// endregion
	}
