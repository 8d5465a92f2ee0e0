/*
 * Locks the resources an Oracle RMAN database recovery needs before its job object runs. run first
 * checks that the job is an Oracle database recovery and that the source object is an RMAN
 * database. It then locks the database item and its discovery item, in that order, under one owner
 * built from the job. Granted containers are collected in a local list, so a refused lock or an
 * exception releases every lock taken so far. When all are granted, they are merged into the
 * inherited locks field.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.AbstractLockResources;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(OracleRmanRecoveryLockResources.BEAN_NAME)
@Scope("prototype")
public class OracleRmanRecoveryLockResources extends AbstractLockResources {

    public static final String BEAN_NAME = "OracleRmanRecoveryLockResources";
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_ORACLE_DATABASE);
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext jobObjectRunContext = request.getContext();
        Job job = jobObjectRunContext.getJob();
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();

        try {
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed().setCanRetry(false).setReason(t);
        }

        List<LockContainer> lockingContainer = new ArrayList<>();
        // One owner for every lock taken in this run.
        LockOwner lockOwner = LockOwner.create(job);

        try {
            List<Identifiable> lockItems = buildLockItem(sourceObject);
            for (Identifiable lockItem : lockItems) {
                LockContainer lockContainer = lock(lockItem, jobObjectRunContext, lockOwner);
                // If the discovery item is refused, the database container is already in the list
                // and is unlocked here; the refused container itself was never added to the list.
                if (cannotGranted(lockContainer)) {
                    unlockContainer(lockingContainer);
                    return buildFailedResponse(lockContainer, job, sourceObject);
                }
                lockingContainer.add(lockContainer);
            }

        } catch (Throwable t) {
            // Errors during lookup or locking count as retryable; any locks already held are
            // released before returning.
            alerter.error(t);
            unlockContainer(lockingContainer);
            return RunJobObjectActionResponse.failed().setCanRetry(true).setReason(t);
        }

        // Reached only when every container was granted; the merged result replaces the inherited
        // locks field.
        locks = mergeSuccessfulLockItems(lockingContainer);

        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Reloads the database from inventory and passes the refused container to the inherited
     * hasFailed, with true as its flag and the database given as both item arguments.
     */
    private RunJobObjectActionResponse buildFailedResponse(LockContainer lockContainer, Job job, SourceObject sourceObject) {
        OracleRmanDatabase oracleRmanDatabase = getOracleRmanDatabase(sourceObject.getSourceVid());
        return hasFailed(lockContainer, true, job, oracleRmanDatabase, oracleRmanDatabase);
    }

    private OracleRmanDatabase getOracleRmanDatabase(String sourceVid) {
        return InventoryUtils.getExisting(gr, sourceVid);
    }

    /**
     * The database comes first and its discovery item second, and run locks them in this list
     * order.
     */
    private List<Identifiable> buildLockItem(SourceObject sourceObject) {

        OracleRmanDatabase sourceItem = getOracleRmanDatabase(sourceObject.getSourceVid());
        OracleRmanDiscoveryItem discoveryItem = sourceItem.getDiscoveryItem();

        return Arrays.asList(sourceItem, discoveryItem);
    }

    /**
     * Each item is locked using the context's exclusive-lock setting and the recovery-run lock
     * reason; a HypervisorDiscoveryServiceException reaches run's catch.
     */
    private LockContainer lock(Identifiable lockItem, JobObjectRunContext jobContext, LockOwner lockOwner)
            throws HypervisorDiscoveryServiceException {

        return lockSourceItem(jobContext.getJob(), lockOwner,
                lockItem, jobContext.isLockSourceExclusively(), LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN);
    }

    /**
     * For granted containers A and B, the array [A, B] goes to LockContainer.mergeSuccessfulLocks,
     * which yields the single container run keeps.
     */
    private LockContainer mergeSuccessfulLockItems(List<LockContainer> lockingContainers) {
        return LockContainer.mergeSuccessfulLocks(lockingContainers.toArray(new LockContainer[lockingContainers.size()]));
    }

    private void unlockContainer(List<LockContainer> lockingContainer) {
        for (LockContainer lockContainer: lockingContainer){
            lockService.unlock(lockContainer);
        }
    }

    /**
     * True as soon as any lock in the container was not granted.
     */
    private boolean cannotGranted(LockContainer discoveryLockContainer) {
        return  ! discoveryLockContainer.areAllGranted();
    }
}
