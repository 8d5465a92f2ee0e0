/*
 * Emulates backup jobs for physical machines: execute sends a copy job to the inherited copy
 * routine and a physical backup job to doBackup, and rejects any other type. doBackup reads the
 * target repository's metadata, locks the repository, adds a new incremental savepoint for a fake
 * source machine to that metadata and writes it back. It then releases the lock and runs a timed
 * loop that reports growing copy progress. The normal path and the finally block share the lock
 * through the locked flag. The run ends by reporting a finished state that holds only the new
 * savepoint.
 */
package com.company.product.emulation.plugin.physical.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.plugins.physical.common.Constants;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginSavepoint;
import com.company.product.dto.Triplet;
import com.company.product.emulation.common.job.UnfinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

public class PhysicalJobEmulatorService extends AbstractJobEmulatorService {

    /**
     * When true, each pass of the progress loop polls the stop listener and ends the job as
     * STOPPED if a stop was requested.
     */
    public static final boolean JOB_ALLOW_STOP = true;

    public static final boolean BACKUP_JOB_LONG_RUN = false;

    public static final boolean BACKUP_JOB_FAIL_RUN = false;
    public static final boolean BACKUP_JOB_RANDOM_FAIL_RUN = false;

    public static final boolean EMULATE_SOURCE_PM_TEMP_SNAPSHOT_REMOVE_FAIL = true;

    public PhysicalJobEmulatorService(LogService ls, ProductMetadataService pms, LocalizationService locs) {
        super(ls, pms, locs);
    }

    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        // BackupCopyJob is tested before PhysicalBackupJob, so a job that is both takes the copy
        // path.
        if(request.getJob() instanceof BackupCopyJob) {
            return doBackupCopy((BackupCopyJob)request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(), request.getJobStopListener(), request.getJobEventListener());
        }
        else if(request.getJob() instanceof  PhysicalBackupJob) {
            return doBackup((PhysicalBackupJob)request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(), request.getJobVolatileObjectListener(), request.getJobStopListener(), request.getJobEventListener());
        }

        // Any other job type ends with an exception rather than with a failed result.
        throw new FeatureNotSupportedException();
    }

    @SuppressWarnings("deprecation")
    private ExtendedCallResult doBackup(PhysicalBackupJob job, JobProgressListener jobProgressListener, JobCustomStateListener customStateListener, JobVolatileObjectListener jobVolatileObjectListener, JobStopListener jobStopListener, PluginEventListener jobEventListener) {
        // Records whether this call still holds the repository lock, so the finally block releases
        // it only when it was taken and not already released.
        boolean locked = false;

        try {

            Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = repositoryService.getMetadata(job.getTargetBackupRepository());
            // The File part of the triplet is null here, and no lock has been taken yet, so this
            // returns failed without locking or writing anything.
            if(result.getTwo() == null) {
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }

            jobEventListener.create(NotificationService.ID.empty).post();

            // The lock is taken before the detached check and the metadata write. A refused lock
            // returns failed with true, while the failures just before and after it pass false.
            locked = repositoryService.lock(job.getTargetBackupRepository(), false);
            if(!locked) {
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
            }

            // This return leaves locked set to true, so the finally block releases the lock.
            if(repositoryService.isDetached(job.getTargetBackupRepository().getUuid())) {
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }

            BackupEmulatorMetadata md = result.getOne();
            Map<String, AbstractPluginBackupObject> boMap = md.getMap();

            PhysicalPluginBackupObject bo;

            final DateTime now = DatetimeUtils.getCurrentDatetime();

            String spUuid = UUID.randomUUID().toString();

            // The source identifier is used both as the savepoint name and, below, as the fake
            // machine's BIOS GUID.
            String sourceVmUuid = job.getSourcePm().getIdentifier();

            String tempSpName = "Snapshot " + spUuid;

            String volumeId = "D:";
            // Reports a temporary snapshot of the fixed volume D: to the volatile-object listener
            // before the metadata is changed. The snapshot's name carries the same uuid as the
            // savepoint.
            ReportCreationRequest request = new ReportCreationRequest(Constants.TYPE.VOLUME, volumeId, Constants.TYPE.VOLUME_SNAPSHOT, tempSpName, RoleHint.source());
            jobVolatileObjectListener.reportCreation(request);

            // The machine is built locally from fixed values, and only its BIOS GUID comes from
            // the job. Its empty CPU list makes the savepoint's core count zero.
            PhysicalMachine sourcePm = new PhysicalMachine();
            sourcePm.setMemorySize(100000L).setOsName("Window server 2k8 fake").setCpus(Collections.emptyList()).setBiosGuid(job.getSourcePm().getIdentifier());

            PhysicalPluginSavepoint sp = new PhysicalPluginSavepoint();

            long memoryMb = sourcePm.getMemorySize();
            int coreCount = sourcePm.getCpus().size();

            // The memory size is treated as megabytes and converted to bytes: 100000 * 1024 * 1024
            // = 104857600000.
            sp.setMemorySize(memoryMb * 1024l * 1024l).setBiosGuid(sourcePm.getBiosGuid()).setCoreCount(coreCount).setCreated(now).setType(RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL).setName(sourceVmUuid).setUuid(spUuid).setSourceItemMetadata(null);
            addConsumedSize(sp, job.getTargetBackupRepository());

            // An existing backup object gets the savepoint appended to its own list in the
            // metadata map and its last-updated time advanced; its consumed size stays as it was.
            // Otherwise a new object with a fresh uuid is created and added to the metadata.
            if(job.getTargetBackupObject()!= null && boMap.containsKey(job.getTargetBackupObject().getIdentifier())) {
                bo = (PhysicalPluginBackupObject) boMap.get(job.getTargetBackupObject().getIdentifier());
                final List<PhysicalPluginSavepoint> savepoints = bo.getSavepoints();
                savepoints.add(sp);
                bo.setLastUpdated(now);
            }
            else {
                List<PhysicalPluginSavepoint> savepoints = new ArrayList<PhysicalPluginSavepoint>(5);
                savepoints.add(sp);

                bo = new PhysicalPluginBackupObject();
                bo.setUuid(UUID.randomUUID().toString());
                bo.setLastUpdated(now);
                bo.setSavepoints(savepoints);
                bo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
                addConsumedSize(bo, job.getTargetBackupRepository());
                md.addOrUpdateObject(bo);
            }

            // The metadata map and its objects were changed in place above, so this single write
            // stores both the appended savepoint and any new backup object. If the write fails,
            // the finally block releases the lock.
            RepositoryResponse result2 = repositoryService.updateRepo(job.getTargetBackupRepository(), md);
            if(!result2.isSuccess()) {
                return ExtendedCallResultImpl.failed(false, null);
            }

            // The lock is dropped before the simulated copy. Clearing locked keeps the finally
            // block from unlocking a second time.
            if(locked) {
                repositoryService.unlock(job.getTargetBackupRepository(), false);
                locked = false;
            }

            // The starting total falls between 100000000 and just under 200000000. The
            // uncompressed figure is 1.5 times that total, truncated to a long.
            Long total = 100000000l + (long)(100000000l * Math.random());
            Long totalUncompressed = (long)(total * 1.5);

            int waitPeriod = 1000;
            int waited = 0;

            int progress = 1200;
            int progressIncrement = 1500;

            // Sleeping 100 ms per pass until 1000 ms have been counted gives exactly ten passes.
            int waitTime = waitPeriod/10;

            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 1000, Job.JobState.RUNNING, ""));

            do {
                if(JOB_ALLOW_STOP && jobStopListener.isStopped()) {
                    jobProgressListener.report(new PhysicalMachineBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                    return ExtendedCallResultImpl.stopped();
                }

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.DATA_COPY, ""));

                Utils.sleepPeacefully(waitTime);
                waited+= waitTime;

                // Progress goes 1200, 2700, 4200, 5700, 7200, 8700, 10200. It then stays at 10200
                // for the remaining passes, because it is no longer below 10000.
                if(progress<10000) {
                    progress += progressIncrement;
                }

                // Each pass adds 100000000 to total and 150000000 to the uncompressed figure. Over
                // ten passes that is 1000000000 and 1500000000 more than the starting values.
                total += 100000000l;
                totalUncompressed += 150000000l;

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.DATA_COPY, ""));

            }    while(waited < waitPeriod);


            //NOW Report final state

            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.RUNNING, ""));

            // Copies the uuid, last-updated time and consumed size of the stored object but holds
            // only this run's savepoint. That way the finished report leaves out earlier
            // savepoints of an existing object.
            PhysicalPluginBackupObject boWithSingleSp = (PhysicalPluginBackupObject) new PhysicalPluginBackupObject()
                    .setSavepoints(CollectionUtils.arl(sp))
                    .setLastUpdated(bo.getLastUpdated())
                    .setConsumedSize(bo.getConsumedSize())
                    .setUuid(bo.getUuid());

            jobProgressListener.report(new PhysicalMachineBackupFinishedJobStateInfoImpl(boWithSingleSp, total, totalUncompressed, new String[] { spUuid } ));

            customStateListener.report(new byte[] {10, 11});

            return ExtendedCallResultImpl.succeeded();
        }
        catch (Exception e) {
            // Any exception, including one thrown by a listener, is printed and posted as an error
            // notification, and the method returns failed with true. The finally block still
            // releases a lock that is held.
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e).post();

            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        }
        finally {
            if(locked) {
                repositoryService.unlock(job.getTargetBackupRepository(), false);
            }
        }
    }
}
