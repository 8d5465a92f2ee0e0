/*
 * Shared locking support for site-recovery lock actions. Helpers lock a source VM or a replica VM
 * through the hypervisor discovery service, build a failure response with an alarm when locks are
 * refused, and release locks in a cleanup step. Subclasses store the locks they hold in the locks
 * field during the main run, and runCleanupAfterMainRun later unlocks that container and clears
 * it. That field is the state shared between the two phases of one prototype instance. When a
 * replica lock is held by a replication job, the replica helper stops that job for the affected
 * source and retries the lock for roughly ten minutes.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.lockResource;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError330;
import com.company.product.services.job.run.processing.action.jobObject.events.ReplicationWasStoppedAlarm;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@SuppressWarnings({"UnusedReturnValue", "Duplicates"})
public abstract class AbstractLockResources extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun, SupportsCleanupSiteRecoveryActionItemRun {

    @Autowired protected LockService                 lockService;
    @Autowired protected HypervisorDiscoveryService  hypervisorDiscoveryService;
    @Autowired protected EventRenderingService       eventRenderingService;
    @SuppressWarnings({"SpringJavaAutowiredFieldsWarningInspection", "SpringJavaAutowiringInspection"})
    @Autowired @Qualifier("SettingsService") private SettingsService        settingsService;
    @Autowired protected JobService                  jobService;
    @Autowired protected JobExecutionService         jobExecutionService;
    @Autowired protected BackupService                backupService;

    // Locks held between the main run and cleanup; null before anything is stored and after a
    // successful cleanup.
    protected LockContainer locks;

    // Builds a retryable failure and raises an error alarm for refused locks. The reason key
    // depends on whether the lock was for the source and whether the first blocking lock has an
    // owner. For example, a target lock blocked by a named owner uses reason4 with that owner's
    // name as argument, while a blocker without an owner passes null.
    protected RunSiteRecoveryActionItemResponse hasFailed(LockContainer failedLocks, boolean isSource, Job job, Identifiable sourceItem,
                                                          Identifiable lockItem) {
        BlockingLockInfo blockingLockInfo = failedLocks.getFirstBlockingLockInfo();

        // A missing blocking info and a blocking info without an owner both count as no owner.
        // That also keeps getName below from being called on null.
        boolean hasNoBlockingOwner = (blockingLockInfo == null || blockingLockInfo.getLockOwner() == null);

        String key;
        if (hasNoBlockingOwner) {
            if (isSource) {
                key = "services.jobrunner.jo.action.lock.reason1";
            } else {
                key = "services.jobrunner.jo.action.lock.reason3";
            }

        } else {
            if (isSource) {
                key = "services.jobrunner.jo.action.lock.reason2";
            } else {
                key = "services.jobrunner.jo.action.lock.reason4";
            }
        }

        // The alarm is raised for every refused lock, with a descriptor built from the source
        // item's hypervisor type and VID.
        alarm(new EventError330(job, sourceItem, lockItem, failedLocks, describe(InventoryTypeService.getTypeInfoFromInstance(sourceItem).getHvType(),
                                                                                 InventoryTypeService.toVid(sourceItem))));

        return RunSiteRecoveryActionItemResponse.failed()
                                                .setCanRetry(true)
                                                .setReason(Lang.get(key, hasNoBlockingOwner ? null : blockingLockInfo.getLockOwner().getName()));
    }

    // Releases whatever the main run stored in locks. If unlocking throws, the field keeps its
    // value and a retryable failure is returned; otherwise it is cleared, so a second cleanup
    // unlocks nothing.
    @Override
    public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(RunSiteRecoveryActionItemRequest request) {
        try {
            cleanupLocks(locks);
            locks = null;

            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * unlocks every given lock container, null entries are skipped
     */
    protected void cleanupLocks(LockContainer... locks) {
        // With a single LockContainer argument, as in runCleanupAfterMainRun, Java wraps it in a
        // one-element array, so a null field still gives a non-null array here.
        for (LockContainer lock : locks) {
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
    }

    // Requests a lock on the VM that is bound to the calling thread and is exclusive or not as
    // asked. The container is returned as is, and callers check areAllGranted on it.
    protected LockContainer lockSourceVm(Job job, LockOwner owner, VirtualMachine vm, boolean exclusive, LockingConstants.LOCK_REASON lockReason,
            CommonConstants.HvType hvType) throws HypervisorDiscoveryServiceException {
        LockSourceItemForProcessingRequest request = new LockSourceItemForProcessingRequest().setBindToThread(true)
                                                                                             .setLockOwner(owner)
                                                                                             .setSourceObject(vm)
                                                                                             .setExclusive(exclusive)
                                                                                             .setLockReason(lockReason);
        return hypervisorDiscoveryService.lockSourceItemForProcessing(request);
    }

    // Locks the replica VM exclusively. If that is refused and the first blocker is a job holding
    // the lock for a replication run, it raises a warning, stops that job for the matching source
    // and retries through stopReplicationAndLockReplica. In every other refusal the refused
    // container is returned for the caller to inspect.
    protected LockContainer lockReplicaForRecoveryVm(Job job, LockOwner owner, LockingConstants.LOCK_REASON lockReason, VirtualMachine replicaVm,
            CommonConstants.HvType hvType) throws Exception {
        LockSourceItemForProcessingRequest request = new LockSourceItemForProcessingRequest().setBindToThread(true)
                .setLockOwner(owner).setSourceObject(replicaVm).setExclusive(true).setLockReason(lockReason);
        LockContainer replicaLocks = hypervisorDiscoveryService.lockSourceItemForProcessing(request);

        if (!replicaLocks.areAllGranted()) {
            BlockingLockInfo blockingLockInfo = replicaLocks.getFirstBlockingLockInfo();
            // try to see if replication job is blocking
            if (blockingLockInfo != null && blockingLockInfo.getLockOwner() != null) {
                // Three checks must all pass: the blocking lock has an owner, that owner is a job,
                // and it holds the lock for a replication run. A job locking for any other reason
                // is not stopped.
                if (InventoryUtils.is(ResourceConstants.TYPE.JOB, blockingLockInfo.getLockOwner().getOwnerVid())) {
                    if (LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN.equals(blockingLockInfo.getLockReason())) {
                        // replication job holds the lock: stop it and try to take this lock

                        Job replicationJob = gr.get(Job.class, blockingLockInfo.getLockOwner().getId());
                        // The replication source is found from the replica's VID, so the stop
                        // below targets only that source object.
                        String sourceVid = jobService.getReplicationSourceVidFromTargetVid(
                                InventoryTypeService.toVid(replicaVm));
                        Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceVid);
                        // send a notification
                        notification(new ReplicationWasStoppedAlarm(replicationJob, job, sourceItem, replicaVm, describe(hvType)));

                        // -- try to see if it helps
                        replicaLocks = stopReplicationAndLockReplica(replicationJob, sourceVid, request);
                    }
                }
            }
        }

        return replicaLocks;
    }

    private LockContainer stopReplicationAndLockReplica(Job replicationJob, String sourceVid,
            LockSourceItemForProcessingRequest replicaLockRequest
    ) throws Exception {
        // stop given replication job
        String reason = Lang.get("services.jobrunner.jo.action.lock.stop.reason1");
        // STOP_TYPE.SPECIFIC with a single source VID asks the job to stop just that object.
        jobExecutionService.stopJob(replicationJob, JobRunTask.STOP_TYPE.SPECIFIC, new String[]{sourceVid},
                JobRunTask.STOP_REASON.SITE_RECOVERY_FAILOVER_ACTION, reason);

        // waiting for replication job to stop - 10 mins
        long waitingTime = 10*60*1000;
        // The budget is 10*60*1000 = 600000 ms. With 5000 ms steps and the check waited <=
        // waitingTime, after the 120th sleep waited is exactly 600000, so one more pass runs. That
        // gives up to 121 lock attempts and 605000 ms of sleep.
        long waited = 0;

        LockContainer replicaLocks;
        do {
            // Even the first attempt waits 5 s after the stop request. An interrupt during the
            // sleep leaves the method as an exception.
            Thread.sleep(5000);
            waited += 5000;
            // Each retry reuses the same request. If no attempt is granted, the last refused
            // container is returned.
            replicaLocks = hypervisorDiscoveryService.lockSourceItemForProcessing(replicaLockRequest);
            if (replicaLocks.areAllGranted())
                break;
        } while (waited <= waitingTime);

        return replicaLocks;
    }

    /**
     * notification event from a generic job run stuff (any hypervisor)
     */
    public <T extends BasicEvent & JobAware> void notification(T event){
        // Notifications are raised at warning level, and alarm below raises errors, both under the
        // JOB_EXECUTION source.
        alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    /**
     * alarm event from a generic job run stuff (any hypervisor)
     */
    public <T extends BasicEvent & JobAware> void alarm(T event){
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    /**
     * descriptor for a generic job run stuff (any hypervisor)
     */
    public JobTypeDescriptor describe(CommonConstants.HvType hvType){
        return describe(hvType, null);
    }

    /**
     * descriptor for a generic job run stuff (any hypervisor)
     *
     * @param sourceVid for hvType specific descriptions
     */
    public JobTypeDescriptor describe(CommonConstants.HvType hvType, String sourceVid) {
        // Every descriptor built here uses the RECOVER_VM activity, whatever the subclass.
        return eventRenderingService.describe(EventConstants.ACTIVITY.RECOVER_VM, hvType, sourceVid);
    }

    // The setting is read as a list and used only when it holds exactly one value. A read error,
    // no value, or several values leave the default false. Boolean.parseBoolean is true only for
    // "true" in any letter case, so any other text also means non-exclusive locking.
    protected boolean getLockSourceExclusively() {
        boolean isLockSourceExclusively = false;
        List<String> settings = null;
        try {
            settings = settingsService.getValues("system.job.run.lock.source.vm");
        } catch (SettingServiceException e) {
            alerter.error(e);
        }
        if (settings != null && settings.size() == 1)
            isLockSourceExclusively = Boolean.parseBoolean(settings.get(0));
        return isLockSourceExclusively;
    }
}
