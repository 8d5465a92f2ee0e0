/*
 * Locks the replica VM of a replica failover job object. The job type and the VM type class of the
 * source object are checked first. The source vid is then resolved as a VirtualMachine and locked
 * through lockReplicaForRecoveryVm. A fully granted container is stored in the inherited locks
 * field for the parent's cleanup. A partly refused one goes to hasFailed. Any throwable releases
 * whatever was obtained and returns a retryable failure.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RecoveryVmLockResources.BEAN_NAME)
@Scope("prototype")
public class RecoveryVmLockResources
	extends AbstractLockResources
	{
	// region constants
	public static final String BEAN_NAME = "RecoveryVmLockResources";
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
		Job.TYPE.REPLICA_FAILOVER, Job.TYPE.REAL_TIME_REPLICA_FAILOVER
	);
	// endregion

	// region actions
	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
		{
		LockContainer replicaLocks = null;
		try
			{
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobObjectRunContext.getJob();
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			SourceObject sourceObject = jobObjectRunContext.getSourceObject();
			assertSupportedSourceTypeClass(sourceObject, InventoryTypeProvider.TYPE_CLASS.VM);

			LockOwner lockOwner = LockOwner.create(job);
			// The source vid is resolved with getExisting and typed as a VirtualMachine, which is
			// then treated as the replica.
			VirtualMachine replicaVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

			// lock the replica VM
			replicaLocks = lockReplicaForRecoveryVm(job, lockOwner, replicaVm);
			// The replica VM and the failing item are the same object, and the flag passed to
			// hasFailed is true.
			if (!replicaLocks.areAllGranted())
				{
				return hasFailed(replicaLocks, true, job, replicaVm, replicaVm);
				}
			// Only a container whose locks were all granted reaches this field.
			this.locks = replicaLocks;

			return RunJobObjectActionResponse.succeeded();
			}
		catch (Throwable t)
			{
			alerter.error(t);
			// replicaLocks is still null when the throwable came before the lock call.
			cleanupLocks(replicaLocks);
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
			}
		}
	// endregion
	}
