/*
 * Emulates Office 365 backup jobs against a repository without moving real data. execute routes
 * each request by job type. A mailbox backup reads the repository metadata, locks the repository,
 * records a new savepoint on a new or existing backup object, writes the metadata back and
 * unlocks. It then spends about a second reporting growing progress and sizes, and finally reports
 * a finished state that carries only the new savepoint. A local flag tracks the lock so the
 * finally block releases it on any early return or exception while it is held.
 */
package com.company.product.emulation.plugin.office365.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365BackupJob;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginBackupObject;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginSavepoint;
import com.company.product.dto.Triplet;
import com.company.product.emulation.common.job.UnfinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class Office365JobEmulatorService extends AbstractJobEmulatorService {
    public static final boolean JOB_ALLOW_STOP = true;
    public static final boolean BACKUP_JOB_LONG_RUN = false;
    public static final boolean BACKUP_JOB_FAIL_RUN = false;
    public static final boolean BACKUP_JOB_RANDOM_FAIL_RUN = false;
    private final JvmArgumentsProvider jvmArgumentsProvider;

    public Office365JobEmulatorService(final LogService ls, final ProductMetadataService pms, final LocalizationService locs, final JvmArgumentsProvider jvmArgumentsProvider) {
        super(ls, pms, locs);
        this.jvmArgumentsProvider = jvmArgumentsProvider;
    }

    /**
     * BackupCopyJob is tested first, so a job that is both a BackupCopyJob and an
     * Office365BackupJob takes the copy path; any other job type throws
     * FeatureNotSupportedException.
     */
    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        //Dispatch and run job methods
        if (request.getJob() instanceof BackupCopyJob) {
            return doBackupCopy((BackupCopyJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(), request.getJobStopListener(), request.getJobEventListener());
        } else if (request.getJob() instanceof Office365BackupJob) {
            return doBackup((Office365BackupJob)request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(), request.getJobVolatileObjectListener(), request.getJobStopListener(), request.getJobEventListener());
        }
        throw new FeatureNotSupportedException();
    }

    /**
     * The metadata read, lock, savepoint write and unlock happen in that order before the
     * simulated copy loop, so the savepoint is already stored when progress reporting starts, even
     * if the job is stopped later.
     */
    private ExtendedCallResult doBackup(final Office365BackupJob job, final JobProgressListener jobProgressListener, final JobCustomStateListener customStateListener, final JobVolatileObjectListener jobVolatileObjectListener, final JobStopListener jobStopListener, final PluginEventListener jobEventListener) {
        // True only while this method holds the repository lock; cleared after the explicit unlock
        // so the finally block does not unlock a second time.
        boolean locked = false;

        try {
            final Collection<String> jvmArgs = jvmArgumentsProvider.getJvmArguments(false);
            ls.getDefaultLogger().info("JVM args: " + StringUtils.join(jvmArgs, ","));

            //Read metadata once on start
            final Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = repositoryService.getMetadata(job.getTargetBackupRepository());
            // Without the metadata file the backup fails before the repository is locked, so
            // nothing needs releasing.
            if (result.getTwo() == null) {
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }

            jobEventListener.create(NotificationService.ID.empty).post();

            //Lock repository
            locked = repositoryService.lock(job.getTargetBackupRepository(), false);
            // If locking fails, the flag stays false and the finally block skips the unlock.
            if (!locked) {
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
            }

            //Check if the repository is replaced by another agent
            if (repositoryService.isDetached(job.getTargetBackupRepository().getUuid())) {
                // Returning here while locked relies on the finally block to release the lock.
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }

            //Read backup object
            final BackupEmulatorMetadata md = result.getOne();
            final Map<String, AbstractPluginBackupObject> boMap = md.getMap();

            //Create savepoint
            final DateTime now = DatetimeUtils.getCurrentDatetime();
            final String spUuid = UUID.randomUUID().toString();

            final String sourceMailboxUuid = job.getSourceItem().getIdentifier();

            //Prepare savepoint
            final Office365PluginSavepoint sp = new Office365PluginSavepoint();
            sp.setOriginalId("test");
            // The savepoint is named after the source item identifier and always typed
            // INCREMENTAL, including the first savepoint of a new backup object.
            sp.setCreated(now).setType(RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL).setName(sourceMailboxUuid).setUuid(spUuid).setSourceItemMetadata(job.getSourceVmMetadata());
            addConsumedSize(sp, job.getTargetBackupRepository());

            //Create or update existing backup object for source
            final Office365PluginBackupObject bo;
            // An existing object is reused only when the job names a target and the metadata map
            // already holds its identifier; otherwise a new object with a random UUID is created,
            // even if a target was named.
            if (job.getTargetBackupObject() != null && boMap.containsKey(job.getTargetBackupObject().getIdentifier())) {
                //Update existing backup object
                bo = (Office365PluginBackupObject) boMap.get(job.getTargetBackupObject().getIdentifier());
                final List<Office365PluginSavepoint> savepoints = bo.getSavepoints();
                // Only the new-object branch registers the object through addOrUpdateObject and
                // adds consumed size to it; here the existing object just gains the savepoint and
                // a new last-updated time.
                savepoints.add(sp);
                bo.setLastUpdated(now);
            } else {
                //Create bo
                final List<Office365PluginSavepoint> savepoints = new ArrayList<>(5);
                savepoints.add(sp);

                bo = new Office365PluginBackupObject();
                bo.setUuid(UUID.randomUUID().toString());
                bo.setLastUpdated(now);
                bo.setSavepoints(savepoints);
                bo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
                addConsumedSize(bo, job.getTargetBackupRepository());

                //Add BO
                md.addOrUpdateObject(bo);
            }

            // A failed write returns failed with a null reason while still locked; the finally
            // block then releases the lock.
            final RepositoryResponse updateResult = repositoryService.updateRepo(job.getTargetBackupRepository(), md);
            if (!updateResult.isSuccess()) {
                return ExtendedCallResultImpl.failed(false, null);
            }

            //Repository modified, time to unlock it
            if (locked) {
                repositoryService.unlock(job.getTargetBackupRepository(), false);
                locked = false;
            }

            //Emulate work time
            Long total = 100000000L + (long) (100000000d * Math.random()); //~100 Mb + 0..100 Mb
            // The starting total is 100,000,000 plus up to 100,000,000 bytes, e.g. a random 0.25
            // gives 125,000,000, and the uncompressed size starts at 1.5 times that, 187,500,000.
            Long totalUncompressed = (long) (total * 1.5);
            int waitPeriod = 1000; //1 sec
            int waited = 0;
            int progress = 1200;
            int progressIncrement = 1500;
            // The loop sleeps waitTime, 100 ms, per pass until waited reaches waitPeriod, so it
            // runs ten passes; waited counts only sleep time, not time spent reporting.
            int waitTime = waitPeriod / 10;

            //Report running and wait
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 1000, Job.JobState.RUNNING, ""));

            // The stop check runs once per pass, before the sleep, so a stop is noticed within
            // about one pass; the stopped report carries only the STOPPED state and no backup
            // object.
            do {
                //Check if job was stopped
                if (jobStopListener.isStopped()) {
                    jobProgressListener.report(new Office365MailboxBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));

                    return ExtendedCallResultImpl.stopped();
                }

                //Wait
                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.DATA_COPY, ""));
                Utils.sleepPeacefully(waitTime);
                waited += waitTime;

                // Progress starts at 1200 and grows by 1500 per pass while below 10000: 2700,
                // 4200, 5700, 7200, 8700, then 10200, where it stays.
                if (progress < 10000) {
                    progress += progressIncrement;
                }

                // Over the ten passes total grows by 1,000,000,000 and the uncompressed total by
                // 1,500,000,000.
                total += 100000000L; //100 Mb
                totalUncompressed += 150000000L; //150 Mb
                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.DATA_COPY, ""));
            } while (waited < waitPeriod);

            //Job alright, report running before finish
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.RUNNING, ""));

            //Finish job
            final Office365PluginBackupObject boWithSingleSp = (Office365PluginBackupObject) new Office365PluginBackupObject().setSavepoints(CollectionUtils.arl(sp)).setLastUpdated(bo.getLastUpdated()).setConsumedSize(bo.getConsumedSize()).setUuid(bo.getUuid());
            // The reported object is a copy holding just this run's savepoint with the stored
            // object's UUID, last-updated time and consumed size, so earlier savepoints of an
            // existing object are not reported.
            jobProgressListener.report(new Office365MailboxBackupFinishedJobStateInfoImpl(boWithSingleSp, total, totalUncompressed, new String[]{spUuid}));

            customStateListener.report(new byte[]{10, 11});

            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            // Any exception, including one from a listener, is printed, posted as an error event
            // with the exception attached and turned into a failed result; the finally block then
            // releases the lock if still held.
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            //Unlock repo if some error ocurred
            if (locked) {
                repositoryService.unlock(job.getTargetBackupRepository(), false);
            }
        }
    }
}
