/*
 * Runs emulated AWS jobs. Backup copies go to the shared doBackupCopy in the base class. EC2
 * replications post a start event, pace the copy through copyData and report a finished state with
 * the totals reached. Any other job type is rejected.
 */
package com.company.product.emulation.plugin.aws.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationJob;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.emulation.plugin.universal.job.DataCopyProgressContext;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

/**
 * Emulates EC2 instance replications and backup copies. A replication only paces the copy; no
 * instance or image is created in the account.
 */
public class AwsJobEmulatorService extends AbstractJobEmulatorService {

    public AwsJobEmulatorService(LogService ls, ProductMetadataService pms, LocalizationService locs) {
        super(ls, pms, locs);
    }

    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        // Backup copies are checked first, as every emulator hands them to the same base-class
        // method.
        if (request.getJob() instanceof BackupCopyJob) {
            return doBackupCopy((BackupCopyJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(),
                    request.getJobStopListener(), request.getJobEventListener());
        }
        // Other job types fail with FeatureNotSupportedException instead of a call result.
        if (!(request.getJob() instanceof AwsEc2ReplicationJob)) {
            throw new FeatureNotSupportedException();
        }
        request.getJobEventListener().create(NotificationService.ID.empty).post();
        DataCopyProgressContext context = newProgressContext(request.getJobProgressListener(), request.getJobStopListener());
        boolean copied = copyData(context);
        // The finished state is reported on a stop too, marked STOPPED with the bytes counted so
        // far.
        request.getJobProgressListener().report(new AwsEc2ReplicationFinishedJobStateInfoImpl(context.getTotalBytesCopied(),
                context.getTotalBytesCopiedUncompressed(), copied ? Job.JobState.SUCCEEDED : Job.JobState.STOPPED, ""));
        if (!copied) {
            return ExtendedCallResultImpl.stopped();
        }
        // The fixed custom state is reported only after a full copy; a stopped run returns before
        // it.
        request.getCustomStateListener().report(new byte[] {10, 11});
        return ExtendedCallResultImpl.succeeded();
    }
}
