/*
 * Locks the target VM of a real-time replication job object, and on the next call of the same
 * instance releases what it locked. run picks the path from runUnlockOnNextRun. A locking pass
 * that returns an ok response sets the flag, and runCleanupAfterMainRun clears it on both of its
 * branches. Granted locks are kept in the inherited locks field; the cleanup path checks that
 * field and hands it to the parent class. The bean is prototype-scoped, so the flag and the stored
 * locks belong to one instance.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RealtimeReplicationLockReplica.BEAN_NAME)
@Scope("prototype")
public class RealtimeReplicationLockReplica
	extends AbstractLockResources
	{
	// region constants
	public static final String BEAN_NAME = "RealtimeReplicationLockReplica";
	/**
	 * Job types that runLocking accepts through assertSupportedJob.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
		Job.TYPE.REAL_TIME_REPLICATION
	);
	// endregion

	// region variables
	private boolean runUnlockOnNextRun = false;
	// endregion

	// region actions
	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
		{
		RunJobObjectActionResponse response;

		// a successful locking run makes the next run release the locks
		if (runUnlockOnNextRun)
			{
			response = runUnlockingEarly(request);
			}
		else
			{
			response = runLocking(request);
			// isOk() decides. The success returned when no target VM exists also sets the flag, so
			// the next call goes to cleanup, where a null locks field gives a skipped response.
			this.runUnlockOnNextRun = response.isOk();
			}

		return response;
		}

	private RunJobObjectActionResponse runUnlockingEarly(RunJobObjectActionRequest request)
		{
		return runCleanupAfterMainRun(request);
		}

	@Override
	public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request)
		{
		// When locks is null the parent cleanup is not called and the answer is skipped. The flag
		// is reset on both branches, so the following run locks again.
		RunJobObjectActionResponse response = (locks == null)
											? RunJobObjectActionResponse.skipped()
											: super.runCleanupAfterMainRun(request);
		this.runUnlockOnNextRun = false;
		return response;
		}

	public RunJobObjectActionResponse runLocking(RunJobObjectActionRequest request)
		{
		LockContainer targetLocks = null;
		Identifiable lockItem = null;

		try
			{
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobObjectRunContext.getJob();
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			// The source object is reattached through gr before its vids are read.
			SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
			LockOwner lockOwner = LockOwner.create(job);
			boolean lockSourceExclusively = jobObjectRunContext.isLockSourceExclusively();

			Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
			// Without a target vid no lock is requested and targetLocks stays null, so the check
			// below returns success with nothing stored.
			if (sourceObject.getTargetVid() != null)
				{
				VirtualMachine targetItem = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
				// The target VM is locked exclusively under the job's lock owner, bound to the
				// calling thread, with the real-time replication reason.
				LockSourceItemForProcessingRequest lockRequest = new LockSourceItemForProcessingRequest()
					.setLockOwner(lockOwner)
					.setSourceObject(targetItem)
					.setBindToThread(true)
					.setExclusive(true)
					.setLockReason(LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN);
				targetLocks = hypervisorDiscoveryService.lockSourceItemForProcessing(lockRequest);
				lockItem = targetItem;
				}

			if (targetLocks == null)
				{
				return RunJobObjectActionResponse.succeeded();
				}

			// Only a container whose locks were all granted is kept in locks for the later
			// cleanup.
			if (targetLocks.areAllGranted())
				{
				this.locks = targetLocks;
				return RunJobObjectActionResponse.succeeded();
				}

			// Some lock was refused: hasFailed builds the response from the container, and nothing
			// is stored in locks.
			return hasFailed(targetLocks, false, job, sourceItem, lockItem);
			}
		catch (Throwable t)
			{
			// Any throwable is reported, including one from the job check or an inventory lookup.
			// targetLocks goes to cleanupLocks and is still null if the failure came before
			// locking. The failure is marked retryable.
			alerter.error(t);
			cleanupLocks(targetLocks);
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
			}
		}
	// endregion
	}
