/*
 * Locks the savepoint of a backup object that is being recovered into VMs. The job type and the
 * backup-object source type are checked first. Then the backup and its savepoint are resolved,
 * falling back to the backup's last savepoint when the job object names none that exists. The
 * savepoint is locked only for backups with a repository. Granted locks go into the inherited
 * locks field for the parent's cleanup, and a refused lock goes to hasFailed.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RecoveryBackupLockResources.BEAN_NAME)
@Scope("prototype")
public class RecoveryBackupLockResources
	extends AbstractLockResources
	{
	// region constants
	public static final String BEAN_NAME = "RecoveryBackupLockResources";
	/**
	 * FLASH_BOOT is missing here, although the backup precondition actions accept it.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
		Job.TYPE.RECOVERY_VMS, Job.TYPE.RECOVERY_VMS_FROM_TAPE
	);
	private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(
		ResourceConstants.TYPE.BACKUP_OBJECT
	);
	// endregion

	// region actions
	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
		{
		LockContainer sourceLocks = null;
		LockContainer targetLocks = null;
		try
			{
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobObjectRunContext.getJob();
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			SourceObject sourceObject = jobObjectRunContext.getSourceObject();
			assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);

			LockOwner lockOwner = LockOwner.create(job);
			BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
			// A savepoint vid that does not resolve leaves sp null, which the fallback below
			// handles.
			Savepoint sp = InventoryUtils.get(gr, sourceObject.getSavepointVid());
			if (sp == null)
				{
				// The backup's last savepoint is read inside gr.readAndReturn, with sourceItem
				// reattached first so that getLastSavepoint runs on the reattached object. T is
				// inferred from the assignment to sp.
				sp = gr.readAndReturn(new ExecuteAndReturnClosure()
					{
					@Override
					public <T> T execute() throws Exception
						{
						BackupObject bo = gr.reattach(sourceItem);
						return (T) bo.getLastSavepoint();
						}
					});
				}

			// lock the savepoint only when the backup has a repository
			if (sourceItem.getRepository() != null)
				{
				// The savepoint is locked under the job's owner with the recovery reason. A partly
				// refused container goes to hasFailed and is not stored.
				sourceLocks = backupService.lockSavepointForProcessing(sp, sourceItem, lockOwner, false, true, LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN);
				if (!sourceLocks.areAllGranted())
					{
					return hasFailed(sourceLocks, true, job, sourceItem, sourceItem);
					}
				this.locks = sourceLocks;
				}

			// Also reached for a backup without a repository, in which case this method stores no
			// locks.
			return RunJobObjectActionResponse.succeeded();
			}
		catch (Throwable t)
			{
			alerter.error(t);
			// Unlike the sibling actions, the throwable is attached through setReason, not
			// failed(t). Both containers go to cleanupLocks, null or not.
			cleanupLocks(sourceLocks, targetLocks);
			return RunJobObjectActionResponse.failed().setCanRetry(true).setReason(t);
			}
		}
	// endregion
	}
