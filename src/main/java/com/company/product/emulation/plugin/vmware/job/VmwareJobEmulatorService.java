/*
 * Runs emulated VMware jobs without touching a host. execute sends backup copies to the inherited
 * doBackupCopy. For the other four job types it posts an event and, for backup-sourced jobs,
 * checks that the source savepoint exists. It then drives copyData through a progress context from
 * the base class and reports one finished-state object whose type depends on the job. The call
 * returns succeeded or stopped depending on whether the copy completed.
 */
package com.company.product.emulation.plugin.vmware.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.replication.backup.BackupReplicationJobImpl;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.emulation.plugin.universal.job.DataCopyProgressContext;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.UUID;

/**
 * Emulates VMware replications (from a VM or from its backup), recoveries from backups and from
 * replicas, and backup copies. A replica or recovered VM is named by a new managed object id
 * unless the job targets an existing VM; no VM is created on a host.
 */
public class VmwareJobEmulatorService extends AbstractJobEmulatorService {

    public VmwareJobEmulatorService(LogService ls, ProductMetadataService pms, LocalizationService locs) {
        super(ls, pms, locs);
    }

    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        Job job = request.getJob();
        // Backup copies are handled entirely by the base class and return before the event below
        // is posted and before any savepoint check.
        if (job instanceof BackupCopyJob) {
            return doBackupCopy((BackupCopyJob) job, request.getJobProgressListener(), request.getCustomStateListener(), request.getJobStopListener(),
                    request.getJobEventListener());
        }
        // Any other job type throws instead of returning a failed result, so the caller must
        // handle the exception.
        if (!(job instanceof VmReplicationJobImpl || job instanceof BackupReplicationJobImpl || job instanceof BackupRecoveryJobImpl
                || job instanceof VmRecoveryJobImpl)) {
            throw new FeatureNotSupportedException();
        }
        // The event is posted before the savepoint checks, so it is posted even when a check fails
        // and the job ends with LAST_SAVEPOINT_MISSING.
        request.getJobEventListener().create(NotificationService.ID.empty).post();
        if (job instanceof BackupReplicationJobImpl) {
            BackupReplicationJobImpl replication = (BackupReplicationJobImpl) job;
            // Replication from a backup checks the last backup savepoint; a missing one ends the
            // job before any data copy or progress report.
            if (!hasSavepoint(replication.getSourceBackupRepository(), replication.getSourceBackupObject(), replication.getLastBackupSavepointUuid())) {
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.LAST_SAVEPOINT_MISSING);
            }
        } else if (job instanceof BackupRecoveryJobImpl) {
            BackupRecoveryJobImpl recovery = (BackupRecoveryJobImpl) job;
            // Recovery checks the savepoint it was asked to restore, not the last one.
            if (!hasSavepoint(recovery.getSourceBackupRepository(), recovery.getSourceBackupObject(), recovery.getSourceSavepointIdentifier())) {
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.LAST_SAVEPOINT_MISSING);
            }
        }

        // The context links the progress and stop listeners to copyData; a false result from
        // copyData is treated as a stopped job below.
        DataCopyProgressContext context = newProgressContext(request.getJobProgressListener(), request.getJobStopListener());
        boolean copied = copyData(context);
        // Totals are read whether or not the copy finished, so a stopped job still reports the
        // bytes copied before it stopped.
        long total = context.getTotalBytesCopied();
        long totalUncompressed = context.getTotalBytesCopiedUncompressed();
        Job.JobState state = copied ? Job.JobState.SUCCEEDED : Job.JobState.STOPPED;

        // On a stopped replication, the replica and the id array are both reported as null.
        if (job instanceof VmReplicationJobImpl) {
            VmReplicationJobImpl replication = (VmReplicationJobImpl) job;
            // When the job names no existing target VM, each call to replica creates a new random
            // identifier, so it is called once per report.
            request.getJobProgressListener().report(new VmwareVmReplicationFinishedJobStateInfoImpl(
                    copied ? replica(replication.getTargetVm(), replication.getTargetVmName()) : null,
                    copied ? new String[] {UUID.randomUUID().toString()} : null, total, totalUncompressed, state, ""));
        } else if (job instanceof BackupReplicationJobImpl) {
            BackupReplicationJobImpl replication = (BackupReplicationJobImpl) job;
            request.getJobProgressListener().report(new VmwareVmReplicationFinishedJobStateInfoImpl(
                    copied ? replica(replication.getTargetVm(), replication.getTargetVmName()) : null,
                    copied ? new String[] {UUID.randomUUID().toString()} : null, total, totalUncompressed, state, ""));
        } else if (job instanceof BackupRecoveryJobImpl) {
            BackupRecoveryJobImpl recovery = (BackupRecoveryJobImpl) job;
            // On success the recovered VM handle wraps the replica identifier; on stop an empty
            // string is passed in its place.
            request.getJobProgressListener().report(copied
                    ? new VmwareBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, state,
                            recoveredVm(replica(recovery.getTargetVm(), recovery.getTargetVmName()).getIdentifier()))
                    : new VmwareBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, state, ""));
        } else {
            // Only VmRecoveryJobImpl reaches this branch, because the type check above rules out
            // every other job type.
            request.getJobProgressListener().report(new VmwareVmRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, state, ""));
        }
        // The finished state is reported before the stopped result is returned, so listeners see
        // STOPPED in both paths.
        if (!copied) {
            return ExtendedCallResultImpl.stopped();
        }
        // The custom state is reported only after a completed copy.
        request.getCustomStateListener().report(new byte[] {10, 11});
        return ExtendedCallResultImpl.succeeded();
    }

    /**
     * The VM the job writes to: the existing target, or a new one under the target name.
     */
    private static JobObjectInfo replica(JobObjectInfo targetVm, String targetVmName) {
        // The remainder lies in -99999..99999, so Math.abs cannot overflow. For example, a
        // remainder of -4321 gives "vm-4321", paired with targetVmName.
        return targetVm != null ? targetVm : new JobObjectInfo("vm-" + Math.abs(UUID.randomUUID().getMostSignificantBits() % 100000), targetVmName);
    }

    /**
     * Builds a VirtualMachine with a null server connection, typed "VirtualMachine" and valued
     * with the given id, so it carries only the reference.
     */
    private static VirtualMachine recoveredVm(String morId) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType("VirtualMachine");
        mor.setValue(morId);
        return new VirtualMachine(null, mor);
    }
}
