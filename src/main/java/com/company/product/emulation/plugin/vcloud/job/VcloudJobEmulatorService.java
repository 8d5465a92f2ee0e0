/*
 * Runs emulated vCloud jobs: backup copy jobs go to the inherited backup copy code, and VM
 * recoveries from a backup are emulated here. A recovery posts an event, checks that the source
 * savepoint exists, copies data through the inherited copy step and reports a finished state with
 * the bytes copied. A stop during the copy reports STOPPED and no VM; success reports the target
 * VM or a newly made reference to one. Any other job type is rejected as not supported.
 */
package com.company.product.emulation.plugin.vcloud.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.plugins.vcloud.job.recovery.backup.BackupRecoveryJobImpl;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.emulation.plugin.universal.job.DataCopyProgressContext;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.UUID;

/**
 * Emulates recoveries of vCloud VMs from their backups and backup copies. The recovered VM is the
 * job's target VM or a new managed object id; nothing is created behind vCloud.
 */
public class VcloudJobEmulatorService extends AbstractJobEmulatorService {

    public VcloudJobEmulatorService(LogService ls, ProductMetadataService pms, LocalizationService locs) {
        super(ls, pms, locs);
    }

    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        // Backup copy jobs are checked before the type check below, so they never reach the
        // unsupported case.
        if (request.getJob() instanceof BackupCopyJob) {
            return doBackupCopy((BackupCopyJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(),
                    request.getJobStopListener(), request.getJobEventListener());
        }
        if (!(request.getJob() instanceof BackupRecoveryJobImpl)) {
            throw new FeatureNotSupportedException();
        }
        BackupRecoveryJobImpl job = (BackupRecoveryJobImpl) request.getJob();
        // The event is posted before the savepoint check, so it goes out even when the job then
        // fails.
        request.getJobEventListener().create(NotificationService.ID.empty).post();
        if (!hasSavepoint(job.getSourceBackupRepository(), job.getSourceBackupObject(), job.getSourceSavepointIdentifier())) {
            // A missing savepoint fails the job before any data is copied.
            return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.LAST_SAVEPOINT_MISSING);
        }
        DataCopyProgressContext context = newProgressContext(request.getJobProgressListener(), request.getJobStopListener());
        // A false result means the copy was stopped; the state reported keeps the bytes copied so
        // far.
        if (!copyData(context)) {
            request.getJobProgressListener().report(new VcloudBackupRecoveryFinishedJobStateInfoImpl(context.getTotalBytesCopied(),
                    context.getTotalBytesCopiedUncompressed(), Job.JobState.STOPPED, ""));
            return ExtendedCallResultImpl.stopped();
        }
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType("VirtualMachine");
        mor.setValue(job.getTargetVm() != null ? job.getTargetVm().getIdentifier()
                : "vm-" + Math.abs(UUID.randomUUID().getMostSignificantBits() % 100000));
        request.getJobProgressListener().report(new VcloudBackupRecoveryFinishedJobStateInfoImpl(context.getTotalBytesCopied(),
                context.getTotalBytesCopiedUncompressed(), Job.JobState.SUCCEEDED, new VirtualMachine(null, mor)));
        request.getCustomStateListener().report(new byte[] {10, 11});
        return ExtendedCallResultImpl.succeeded();
    }
}
