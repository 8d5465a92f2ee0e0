/*
 * Emulates NAS backup jobs without copying data. execute routes each job by its type, and doBackup
 * records a new savepoint in the repository metadata before it simulates the copy. The steps run
 * in a fixed order: read the metadata, post a notification, lock the repository, check that it is
 * not detached, then change and write back the metadata and unlock. After that, a timed loop
 * reports growing byte counts and progress, and polls the stop listener on each pass. At the end
 * the job reports a finished state and a custom state, and a finally block releases the lock if it
 * is still held.
 */
package com.company.product.emulation.plugin.nas.job;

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
import com.company.product.api.plugin.plugins.nas.job.backup.NasBackupJob;
import com.company.product.api.plugin.plugins.nas.model.NasPluginBackupObject;
import com.company.product.api.plugin.plugins.nas.model.NasPluginSavepoint;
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
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

public class NasJobEmulatorService extends AbstractJobEmulatorService {
    public static final boolean JOB_ALLOW_STOP=true;
    public static final boolean BACKUP_JOB_LONG_RUN=false;
    public static final boolean BACKUP_JOB_FAIL_RUN=false;
    public static final boolean BACKUP_JOB_RANDOM_FAIL_RUN=false;

    public NasJobEmulatorService(LogService ls, ProductMetadataService pms, LocalizationService locs) {
        super(ls,pms,locs);
    }

    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        // BackupCopyJob is tested first, so a job of both kinds takes the copy path; any other job
        // type throws FeatureNotSupportedException rather than returning a failed result.
        if (request.getJob() instanceof BackupCopyJob) {
            return doBackupCopy((BackupCopyJob)request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(), request.getJobStopListener(),  request.getJobEventListener());
        } else if(request.getJob() instanceof NasBackupJob){
            return doBackup((NasBackupJob)request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(),
                    request.getJobVolatileObjectListener(), request.getJobStopListener(), request.getJobEventListener());
        } else {
            throw new FeatureNotSupportedException();
        }
    }

    /**
     * The locked flag records whether the repository lock is held, so the finally block unlocks on
     * any exit taken while it is still set, including an early return or an exception after
     * locking.
     */
    private ExtendedCallResult doBackup(NasBackupJob job, JobProgressListener jobProgressListener, final JobCustomStateListener customStateListener,
                                   final JobVolatileObjectListener jobVolatileObjectListener,final JobStopListener jobStopListener, PluginEventListener jobEventListener) {
        boolean locked = false;
        try {
            Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = repositoryService.getMetadata(job.getTargetBackupRepository());
            // A null file from the metadata lookup ends the job as failed before any notification
            // is posted or lock is taken.
            if(result.getTwo() == null) {
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }
            jobEventListener.create(NotificationService.ID.empty).post();
            locked = repositoryService.lock(job.getTargetBackupRepository(), false);
            // A refused lock returns failed with the first argument true, unlike the detached and
            // lookup failures, which pass false.
            if(!locked){
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
            }
            if(repositoryService.isDetached(job.getTargetBackupRepository().getUuid()))
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);

            BackupEmulatorMetadata md = result.getOne();
            Map<String, AbstractPluginBackupObject> boMap = md.getMap();
            DateTime now = DatetimeUtils.getCurrentDatetime();
            String spUuid = UUID.randomUUID().toString();

            NasPluginSavepoint sp = new NasPluginSavepoint();
            sp.setCreated(now)
                    .setType(job.isFullBackup()?RepositoryConstants.SAVEPOINT_TYPE.FULL: RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL)
                    .setName(job.getFileShareHostInfo().getName())
                    .setUuid(spUuid)
                    .setSourceItemMetadata(null);
            addConsumedSize(sp, job.getTargetBackupRepository());
            // The source size is a fixed 100000; a full backup reports all of it as the delta, an
            // incremental one 100000 / 10 = 10000.
            long sourcesSize = 100000L;
            sp.setSourcesSize(sourcesSize)
                    .setSourcesSizeDelta(job.isFullBackup() ? sourcesSize : sourcesSize / 10);

            NasPluginBackupObject bo;
            // The existing object is reused only when the job names one and its identifier is a
            // key in the metadata map; the new savepoint is appended to its list and its timestamp
            // set to now. Otherwise a new object with a random UUID and this single savepoint is
            // added to the metadata.
            if(job.getTargetBackupObject() != null && boMap.containsKey(job.getTargetBackupObject().getIdentifier())) {
                bo = (NasPluginBackupObject)boMap.get(job.getTargetBackupObject().getIdentifier());
                List<NasPluginSavepoint> savepoints = bo.getSavepoints();
                savepoints.add(sp);
                bo.setLastUpdated(now);
            } else {
                List<NasPluginSavepoint> savepoints = new ArrayList<>(5);
                savepoints.add(sp);
                bo = new NasPluginBackupObject();
                bo.setUuid(UUID.randomUUID().toString());
                bo.setLastUpdated(now);
                bo.setSavepoints(savepoints);
                bo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
                addConsumedSize(bo, job.getTargetBackupRepository());
                md.addOrUpdateObject(bo);
            }

            // The changed metadata is written back while the lock is held; if the write fails, the
            // job returns failed and the finally block unlocks.
            RepositoryResponse result2 = repositoryService.updateRepo(job.getTargetBackupRepository(), md);
            if(!result2.isSuccess())
                return ExtendedCallResultImpl.failed(false, null);

            // The lock is released before the simulated copy, and clearing the flag stops the
            // finally block from unlocking a second time.
            if(locked) {
                repositoryService.unlock(job.getTargetBackupRepository(), false);
                locked = false;
            }

            //fill job status with data
            Long total=10L*10000000+(long)(10*10000000.0*Math.random());
            Long totalUncompressed=(long)(total*1.5);
            int waitPeriod=1*1000;
            int waited=0;
            // Progress is in hundredths of a percent, as the 10*100 report for ten percent shows:
            // 1200 is 12 percent and each step adds 15 percent.
            int progress=12*100;
            int progressIncrement=15*100;
            int waitTime = waitPeriod/10;
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 10*100/* 10 percent */, Job.JobState.RUNNING, ""));

            // With a 1000 ms period and 100 ms waits, the loop makes ten passes. Each pass first
            // checks for a stop, which reports a STOPPED state and returns before the success
            // reports.
            do{
                if(jobStopListener.isStopped()){
                    jobProgressListener.report(new FileShareBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                    return ExtendedCallResultImpl.stopped();
                }
                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.DATA_COPY, ""));
                Utils.sleepPeacefully(waitTime);
                waited+=waitTime;
                if(progress < 100*100)//progress max 100 percent
                    progress+=progressIncrement;

                // Each pass adds 100,000,000 to the total and 150,000,000 to the uncompressed
                // size, so ten passes add 1,000,000,000 and 1,500,000,000.
                total+=10L*10000000;//add 100 MB
                totalUncompressed+=10L*15000000;//add 150 MB
                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total , totalUncompressed, progress, Job.JobState.DATA_COPY, ""));
            }while(waited < waitPeriod);


            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.RUNNING, ""));

            // The finished report gets a new object that holds only this run's savepoint, together
            // with the stored object's timestamp, consumed size and UUID; the cast narrows the
            // chained setter result back to the NAS type.
            NasPluginBackupObject boWithSingleSp = (NasPluginBackupObject)
                    new NasPluginBackupObject()
                    .setSavepoints(CollectionUtils.arl(sp))
                    .setLastUpdated(bo.getLastUpdated())
                    .setConsumedSize(bo.getConsumedSize())
                    .setUuid(bo.getUuid());
            jobProgressListener.report(new FileShareBackupFinishedJobStateInfoImpl(boWithSingleSp, total, totalUncompressed, new String[] {spUuid}));

            // The custom state is sent only after the finished report, so a stopped or failed run
            // never sends it.
            customStateListener.report(new byte[]{10,11});
            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            if(locked)
               repositoryService.unlock(job.getTargetBackupRepository(), false);
        }
    }
}
