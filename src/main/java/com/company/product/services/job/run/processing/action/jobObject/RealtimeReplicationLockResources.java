/*
 * Locks both sides of a real-time replication job object. The source item is locked when it
 * resolves to a virtual machine, then the target VM when the source object names one. run switches
 * between locking and releasing on runUnlockOnNextRun: an ok locking pass sets it, and
 * runCleanupAfterMainRun clears it. Source locks are stored in the inherited locks field as soon
 * as they are granted. A granted target replaces them with the merged container. A refused target
 * releases the source locks through lockService before the failure is reported.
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

@Component(RealtimeReplicationLockResources.BEAN_NAME)
@Scope("prototype")
public class RealtimeReplicationLockResources
	extends AbstractLockResources
	{
	// region constants
	public static final String BEAN_NAME = "RealtimeReplicationLockResources";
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
			// Any ok response, including a success that stored no locks, sends the next call to
			// cleanup.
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
		// A null locks field gives a skipped response without calling the parent cleanup. The flag
		// is reset on both branches.
		RunJobObjectActionResponse response = (locks == null)
											? RunJobObjectActionResponse.skipped()
											: super.runCleanupAfterMainRun(request);
		this.runUnlockOnNextRun = false;
		return response;
		}

	public RunJobObjectActionResponse runLocking(RunJobObjectActionRequest request)
		{
		LockContainer sourceLocks = null;
		LockContainer targetLocks = null;
		Identifiable lockItem = null;

		try
			{
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobObjectRunContext.getJob();
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
			LockOwner lockOwner = LockOwner.create(job);
			// Forwarded to lockSourceItem for the source lock only. The target request below
			// always sets exclusive to true.
			boolean lockSourceExclusively = jobObjectRunContext.isLockSourceExclusively();

			Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
			// A source that is not a virtual machine gets no source lock, so sourceLocks stays
			// null.
			if (sourceItem instanceof VirtualMachine)
				{
				sourceLocks = lockSourceItem(job, lockOwner, sourceItem, lockSourceExclusively, LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN);
				lockItem = sourceItem;
				}

			// A null container means no source lock was requested, which is not a failure. Only a
			// partly refused container goes to hasFailed, with true as its flag.
			if (sourceLocks != null && !sourceLocks.areAllGranted())
				{
				return hasFailed(sourceLocks, true, job, sourceItem, lockItem);
				}
			// Stored before the target step, so a run with no target VM still keeps the source
			// locks for cleanup.
			this.locks = sourceLocks;

			if (sourceObject.getTargetVid() != null)
				{
				VirtualMachine targetItem = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
				LockSourceItemForProcessingRequest lockRequest = new LockSourceItemForProcessingRequest()
					.setLockOwner(lockOwner)
					.setSourceObject(targetItem)
					.setBindToThread(true)
					.setExclusive(true)
					.setLockReason(LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN);
				targetLocks = hypervisorDiscoveryService.lockSourceItemForProcessing(lockRequest);
				lockItem = targetItem;
				}

			// Example: a source VM is locked and there is no target vid, so the run succeeds with
			// locks holding the source container. If the source is not a VM and there is no target
			// vid, it succeeds with locks set to null, and the next cleanup is skipped.
			if (targetLocks == null)
				{
				return RunJobObjectActionResponse.succeeded();
				}

			if (targetLocks.areAllGranted())
				{
				// Every lock taken was granted, so locks holds the merged set and cleanup releases
				// source and target together.
				this.locks = (sourceLocks == null)
							 ? targetLocks
							 : LockContainer.mergeSuccessfulLocks(sourceLocks, targetLocks);
				return RunJobObjectActionResponse.succeeded();
				}

			// The target lock was refused, so the source locks already granted are released here
			// before the failure is reported with false as the flag.
			if (sourceLocks != null)
				{
				lockService.unlock(sourceLocks);
				}
			return hasFailed(targetLocks, false, job, sourceItem, lockItem);
			}
		catch (Throwable t)
			{
			// Either container may still be null, depending on how far locking got before the
			// throwable. Both go to cleanupLocks, and a retryable failure is returned.
			alerter.error(t);
			cleanupLocks(sourceLocks, targetLocks);
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
			}
		}
	// endregion
	}
