/*
 * Runs emulated Hyper-V jobs. execute dispatches on the job type: backup copies go to the base
 * class and VM backups to doBackup. Replications and recoveries share one path that posts a start
 * event, paces the copy and reports a type-specific finished state. doBackup is the only path here
 * that changes repository metadata: it records the new savepoint under the repository lock,
 * releases the lock, and only then paces the copy. Replications from a backup first require the
 * source savepoint to exist in the emulated repository.
 */
package com.company.product.emulation.plugin.hyperv.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.plugins.hyperv.job.backup.VmBackupJobImpl;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.vm.VmRecoveryJobImpl;
import com.company.product.api.plugin.plugins.hyperv.job.replication.VmReplicationJobImpl;
import com.company.product.api.plugin.plugins.hyperv.job.replication.backup.BackupReplicationJobImpl;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginSavepoint;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.emulation.plugin.universal.job.DataCopyProgressContext;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Emulates Hyper-V VM backups into the emulated repository, replications (from a VM or from its
 * backup), recoveries from replicas, and backup copies. Replicas get a new VM identifier unless
 * the job targets an existing VM; nothing is created on a host.
 */
public class HypervJobEmulatorService extends AbstractJobEmulatorService {

    public HypervJobEmulatorService(LogService ls, ProductMetadataService pms, LocalizationService locs) {
        super(ls, pms, locs);
    }

    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        Job job = request.getJob();
        // Order matters: the backup-copy and backup checks run before the supported-type check,
        // which lists only the remaining kinds.
        if (job instanceof BackupCopyJob) {
            return doBackupCopy((BackupCopyJob) job, request.getJobProgressListener(), request.getCustomStateListener(), request.getJobStopListener(),
                    request.getJobEventListener());
        }
        if (job instanceof VmBackupJobImpl) {
            return doBackup((VmBackupJobImpl) job, request);
        }
        if (!(job instanceof VmReplicationJobImpl || job instanceof BackupReplicationJobImpl || job instanceof VmRecoveryJobImpl)) {
            throw new FeatureNotSupportedException();
        }
        // The start event is posted before the savepoint check, so a failed backup replication has
        // still announced itself.
        request.getJobEventListener().create(NotificationService.ID.empty).post();
        if (job instanceof BackupReplicationJobImpl) {
            BackupReplicationJobImpl replication = (BackupReplicationJobImpl) job;
            // A null last-savepoint uuid accepts any savepoint of the backup object. Missing
            // repository metadata, a missing object or a missing savepoint fails the job before
            // any copying.
            if (!hasSavepoint(replication.getSourceBackupRepository(), replication.getSourceBackupObject(), replication.getLastBackupSavepointUuid())) {
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.LAST_SAVEPOINT_MISSING);
            }
        }

        DataCopyProgressContext context = newProgressContext(request.getJobProgressListener(), request.getJobStopListener());
        boolean copied = copyData(context);
        long total = context.getTotalBytesCopied();
        long totalUncompressed = context.getTotalBytesCopiedUncompressed();
        // A stopped copy still reports a finished state, marked STOPPED.
        Job.JobState state = copied ? Job.JobState.SUCCEEDED : Job.JobState.STOPPED;

        if (job instanceof VmRecoveryJobImpl) {
            request.getJobProgressListener().report(new HypervVmRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, state, ""));
        } else {
            // The replica is the job's existing target VM when one is set; otherwise it is a new
            // VM with a random id and the target name.
            JobObjectInfo replica = job instanceof VmReplicationJobImpl
                    ? replica(((VmReplicationJobImpl) job).getTargetVm(), ((VmReplicationJobImpl) job).getTargetVmName())
                    : replica(((BackupReplicationJobImpl) job).getTargetVm(), ((BackupReplicationJobImpl) job).getTargetVmName());
            // On a stop, the replica and the generated one-element uuid array are both null; the
            // byte totals are reported either way.
            request.getJobProgressListener().report(new HypervVmReplicationFinishedJobStateInfoImpl(copied ? replica : null,
                    copied ? new String[] {UUID.randomUUID().toString()} : null, total, totalUncompressed, state, ""));
        }
        if (!copied) {
            return ExtendedCallResultImpl.stopped();
        }
        request.getCustomStateListener().report(new byte[] {10, 11});
        return ExtendedCallResultImpl.succeeded();
    }

    /**
     * Adds a savepoint to the VM's backup object (or a new one) in the target repository, then
     * paces the copy. The repository is locked only while its metadata changes.
     */
    private ExtendedCallResult doBackup(VmBackupJobImpl job, ExecuteJobRequest request) {
        // Tracks whether this call holds the repository lock, so the finally block releases it on
        // every early return or exception.
        boolean locked = false;
        try {
            // Metadata is read before locking; a repository without metadata fails without posting
            // the start event.
            BackupEmulatorMetadata md = repositoryService.getMetadata(job.getTargetBackupRepository()).getOne();
            if (md == null) {
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }
            request.getJobEventListener().create(NotificationService.ID.empty).post();
            // A failed lock attempt returns without touching metadata.
            locked = repositoryService.lock(job.getTargetBackupRepository(), false);
            if (!locked) {
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
            }
            // The detach check happens under the lock, and the finally block releases the lock on
            // this return.
            if (repositoryService.isDetached(job.getTargetBackupRepository().getUuid())) {
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }

            DateTime now = DatetimeUtils.getCurrentDatetime();
            HypervPluginSavepoint sp = new HypervPluginSavepoint();
            // Full or incremental follows the job flag. The savepoint is named after the source VM
            // and keeps the job's VM metadata.
            sp.setCreated(now)
                    .setType(job.isFullBackup() ? RepositoryConstants.SAVEPOINT_TYPE.FULL : RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL)
                    .setName(job.getSourceVm().getName())
                    .setUuid(UUID.randomUUID().toString())
                    .setSourceItemMetadata(job.getSourceVmMetadata());
            // With compression on, the savepoint is sized at 150 MiB uncompressed and 100 MiB
            // consumed.
            addConsumedSize(sp, job.getTargetBackupRepository());

            // The target backup object is looked up by its identifier in the metadata map. No
            // target object, or an unknown one, starts a new backup object.
            AbstractPluginBackupObject existing = job.getTargetBackupObject() == null ? null : md.getMap().get(job.getTargetBackupObject().getIdentifier());
            HypervPluginBackupObject bo;
            if (existing != null) {
                // The cast assumes the object stored under that identifier is a Hyper-V one; the
                // new savepoint is appended to its list.
                bo = (HypervPluginBackupObject) existing;
                bo.getSavepoints().add(sp);
            } else {
                List<HypervPluginSavepoint> savepoints = new ArrayList<>(5);
                savepoints.add(sp);
                bo = new HypervPluginBackupObject().setSavepoints(savepoints);
                bo.setUuid(UUID.randomUUID().toString())
                        .setName(job.getSourceVm().getName())
                        .setLastUpdated(now)
                        .setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
                // The savepoint is already sized, so this only sums it into the new object's
                // consumed size.
                addConsumedSize(bo, job.getTargetBackupRepository());
                md.addOrUpdateObject(bo);
            }
            // If the update fails, the lock is still held, and the finally block releases it.
            if (!repositoryService.updateRepo(job.getTargetBackupRepository(), md).isSuccess()) {
                return ExtendedCallResultImpl.failed(false, null);
            }
            // The lock is released before pacing, so the repository is not held for the length of
            // the copy.
            repositoryService.unlock(job.getTargetBackupRepository(), false);
            locked = false;

            DataCopyProgressContext context = newProgressContext(request.getJobProgressListener(), request.getJobStopListener());
            // A stop during the copy keeps the savepoint already written to the repository and
            // reports STOPPED without totals.
            if (!copyData(context)) {
                request.getJobProgressListener().report(new HypervVmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                return ExtendedCallResultImpl.stopped();
            }
            // The reported backup object carries only the new savepoint, with the stored object's
            // uuid, update time and consumed size.
            HypervPluginBackupObject boWithSingleSp = (HypervPluginBackupObject) new HypervPluginBackupObject()
                    .setSavepoints(CollectionUtils.arl(sp))
                    .setLastUpdated(bo.getLastUpdated())
                    .setConsumedSize(bo.getConsumedSize())
                    .setUuid(bo.getUuid());
            // The one-element array lists the uuid of the savepoint created by this run.
            request.getJobProgressListener().report(new HypervVmBackupFinishedJobStateInfoImpl(boWithSingleSp, context.getTotalBytesCopied(),
                    context.getTotalBytesCopiedUncompressed(), new String[] {sp.getUuid()}));
            request.getCustomStateListener().report(new byte[] {10, 11});
            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            // Any exception, including a failed cast, is logged, posted as an error event with its
            // cause, and returned as a failed result.
            ls.getDefaultLogger().error("Emulator: backup failed", e);
            request.getJobEventListener().create(NotificationService.ID.error17, e).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            if (locked) {
                repositoryService.unlock(job.getTargetBackupRepository(), false);
            }
        }
    }

    /**
     * Used only for replications: an existing target VM is reported unchanged.
     */
    private static JobObjectInfo replica(JobObjectInfo targetVm, String targetVmName) {
        return targetVm != null ? targetVm : new JobObjectInfo(UUID.randomUUID().toString(), targetVmName);
    }
}
