/*
 * Completes file indexing for one job object of a backup job through run and
 * runCleanupAfterMainRun. run waits for the indexing tracked in the FileIndexingState held by the
 * job object's run context to end. It then archives a metadata file plus one CSV file per indexed
 * volume, and registers a file-indexing savepoint for the backup's last savepoint. This class
 * reads the state's progress flags, uuid, volumes and session, and writes back the backup uuids,
 * savepoint ids and failure flag. The cleanup run relies on the ids that run stores there to
 * decide whether indexing data must be deleted.
 */
package com.company.product.services.job.run.processing.action.jobObject.fileIndexing;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.indexing.core.FileIndexingService;
import com.company.product.services.indexing.core.FileIndexingServiceException;
import com.company.product.services.indexing.core.FileSystemIndexWriterSession;
import com.company.product.services.indexing.core.call.CreateSavepointRequest;
import com.company.product.services.indexing.core.call.FileIndexingArchiveDataRequest;
import com.company.product.services.indexing.core.dto.FileIndexingVolumeIndex;
import com.company.product.services.indexing.core.model.FileIndexingSavepoint;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventErrorFileIndexing1;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a fresh instance for each lookup by BEAN_NAME rather than
 * sharing one.
 */
@Component(FileIndexingFinishAction.BEAN_NAME)
@Scope("prototype")
public class FileIndexingFinishAction extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun {

    public static final String BEAN_NAME = "FileIndexingFinishAction";

    @Autowired
    private FileIndexingService fileIndexingService;

    /**
     * Only BACKUP is listed, and run checks the job against this set first, inside its try block.
     */
    private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP);


    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        final JobRunContext jobRunContext = request.getParentContext();
        final JobObjectRunContext jobObjectRunContext = request.getContext();
        Job job = jobObjectRunContext.getJob();
        SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());

        try {
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            ProgressListener pl = request.getJobObjectRunListener().getProgressListener();
            // Both skips return before the state is read, so a job without the file indexing
            // option or an object without an indexing credential never waits or touches
            // FileIndexingState.
            if (!job.getJobOptions().getFileIndexing()) {
                return RunJobObjectActionResponse.skipped();
            }

            if (sourceObject.getFileIndexingCredentialVid() == null) {
                return RunJobObjectActionResponse.skipped();
            }

            FileIndexingState state = jobObjectRunContext.getActionState(FileIndexingState.class);
            // Polls every 10 seconds until indexing ends or either the object's progress listener
            // or the whole job run reports stopped. There is no other timeout.
            while (state.isIndexingInProgress() && !pl.isStopped() && !jobRunContext.isStopped()) {
                try {
                    Thread.sleep(10_000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the thrown InterruptedException cleared, so
                    // code further up can still see the interrupt.
                    Thread.currentThread().interrupt();
                }
            }

            // Checked after the loop because the loop also exits on a stop. A stop takes
            // precedence over a failed state and is reported as stopped rather than skipped.
            if (pl.isStopped() || jobRunContext.isStopped()) {
                alerter.l7info("services.job.indexing.skipped", state.getSourceVm().getName(), "job stopped");
                return RunJobObjectActionResponse.stopped();
            }

            // A failed indexing yields a skip, not a failure, and nothing is archived.
            if (state.isIndexingFailed()) {
                alerter.l7info("services.job.indexing.skipped", state.getSourceVm().getName(), "File Indexing failed");
                return RunJobObjectActionResponse.skipped();
            }

            saveFileIndexingData(job, sourceObject, state);

            return RunJobObjectActionResponse.succeeded();

        } catch (Throwable t) {
            // Any Throwable, including one from the job-type check or from saving, is logged and
            // turned into a skip that carries the cause, after cleanup and an alarm.
            alerter.error(t);

            // The state is fetched again because the try block's variable is out of scope here.
            // The null check covers a context that holds no state.
            FileIndexingState state = jobObjectRunContext.getActionState(FileIndexingState.class);
            if (state != null) {
                // The failure flag is set before cleanup so the state records the failure even if
                // cleanup throws. Cleanup errors are only logged, so the alarm below is still
                // sent.
                state.setFailedState();
                try {
                    cleanupFileIndexingDataOnFail(state);
                } catch (Throwable t1) {
                    alerter.error(t1);
                }
            }

            // Uses the source VM recorded in the state for the alarm, and falls back to the job's
            // source object when the state or its VM is missing.
            Identifiable sourceVm = state != null && state.getSourceVm() != null ? state.getSourceVm() : sourceObject;

            sendFsi1Alarm(job, sourceVm, Utils.getDescription(t));

            return RunJobObjectActionResponse.skipped(t);
        }
    }

    /**
     * Finds the backup object, its repository and its last savepoint for the source object's
     * target, records their ids in the state, moves the metadata and CSV files into the archive,
     * and registers the file-indexing savepoint. Any exception propagates to run's catch block.
     */
    private void saveFileIndexingData(Job job, SourceObject sourceObject, FileIndexingState state) throws Exception {
        final BackupObject backupObject;
        final BackupRepository backupRepository;

        backupObject = InventoryUtils.get(gr, sourceObject.getTargetVid());
        backupRepository = gr.reattach(backupObject.getRepository());


        Savepoint savepoint = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                BackupObject bo = InventoryUtils.get(gr, sourceObject.getTargetVid());
                return (T) bo.getLastSavepoint();
            }
        });

        // Both logged durations are measured from the start time stored in the state rather than
        // from entry into this method.
        long timeStart = state.getTimeStart();

        List<File> files = new ArrayList<>();
        String indexUuid = state.getUuid();
        String backupObjectUuid = backupObject.getUuid();
        String backupRepositoryUuid = backupRepository.getUuid();

        // Ids go into the state before the archive and savepoint steps. If those steps throw, the
        // cleanup in run's catch block finds the savepoint id to delete.
        state.setBackupObjectUuid(backupObjectUuid)
                .setBackupRepositoryUuid(backupRepositoryUuid)
                .setSavepointId(savepoint.getId());

        Identifiable sourceVm = state.getSourceVm() != null ? state.getSourceVm() : sourceObject;

        File metadataFile = fileIndexingService.createFileIndexingMetadataFile(indexUuid,
                savepoint.getUuid(),
                job.getId(),
                job.getName(),
                sourceVm.getName());
        // Metadata file first, then one CSV per volume, so with two indexed volumes three files
        // are archived.
        files.add(metadataFile);
        for (FileIndexingVolumeIndex item : state.getFileIndexingVolumeIndexList()) {
            files.add(item.getCsvFile());
        }
        FileIndexingArchiveDataRequest fileIndexingArchiveDataRequest = new FileIndexingArchiveDataRequest()
                .setFileIndexingFolder(fileIndexingService.getFileIndexingFolder())
                .setBackupObjectUuid(backupObjectUuid)
                .setBackupRepositoryUuid(backupRepositoryUuid)
                .setIndexUuid(indexUuid)
                .setFiles(files);

        // Reuses the session held in the state when there is one. The returned size is both logged
        // and stored in the savepoint request.
        long fileIndexingDataSize = createWriterSession(state).moveFileIndexingDataToArchive(fileIndexingArchiveDataRequest);

        alerter.l7info("services.job.indexing.result.save.finish", fileIndexingDataSize, System.currentTimeMillis() - timeStart);


        CreateSavepointRequest request = new CreateSavepointRequest()
                .setBackupObjectUuid(backupObjectUuid)
                .setBackupRepositoryUuid(backupRepositoryUuid)
                .setJobId(job.getId())
                .setJobName(job.getName())
                .setIndexUuid(indexUuid)
                .setSavepointId(savepoint.getId())
                .setSavepointCreated(savepoint.getCreated())
                .setFileIndexingDataSize(fileIndexingDataSize)
                .setFileIndexingDiskVolumeInfoDtos(state.getFileIndexingVolumeIndexList().stream()
                        .map(FileIndexingVolumeIndex::getDiskVolume)
                        .collect(Collectors.toList()));

        FileIndexingSavepoint fileIndexingSavepoint = fileIndexingService.createSavepoint(request);
        // Storing this id is what lets existFileIndexingData report data to clean up in the later
        // cleanup run.
        state.setFileIndexingSavepointId(fileIndexingSavepoint.getId());

        long spentTime = System.currentTimeMillis() - timeStart;

        alerter.l7info("services.job.indexing.finished", sourceVm.getName(), spentTime);
    }

    /**
     * Describes the job type for the VM's inventory id and raises EventErrorFileIndexing1 with the
     * reason text.
     */
    private void sendFsi1Alarm(Job job, Identifiable sourceVm, String reason) {
        String sourceVid = InventoryTypeService.toVid(sourceVm);
        JobTypeDescriptor descriptor = eventRenderingService.describe(activity, job.getHvType(), sourceVid);
        alarm(new EventErrorFileIndexing1(job, sourceVm, descriptor, reason));
    }

    /**
     * Deletes indexing data only when the job object was stopped or unsuccessful and the main run
     * stored a file-indexing savepoint id. Otherwise it does nothing and reports success.
     */
    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        JobObjectRunContext jobObjectRunContext = request.getContext();

        FileIndexingState state = jobObjectRunContext.getActionState(FileIndexingState.class);

        try {
            boolean isJobNotSuccessfully = isJobNotSuccessfully(request);
            boolean existFileIndexingData = existFileIndexingData(state);
            if (isJobNotSuccessfully && existFileIndexingData) {
                cleanupFileIndexingDataOnFail(state);
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Cleanup errors are logged and reported as a failure with retry disabled.
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * True when either the progress listener or the job run is stopped, or when the object's run
     * context is not marked successful.
     */
    private boolean isJobNotSuccessfully(RunJobObjectActionRequest request) {
        ProgressListener pl = request.getJobObjectRunListener().getProgressListener();
        JobRunContext jobRunContext = request.getParentContext();
        return pl.isStopped() || jobRunContext.isStopped() || !request.getContext().isSuccess();
    }

    /**
     * A null state, a missing source VM or no stored file-indexing savepoint id each mean there is
     * nothing to clean up.
     */
    private boolean existFileIndexingData(FileIndexingState state) {
        return state != null
                && state.getSourceVm() != null
                && state.getFileIndexingSavepointId() != null;
    }

    /**
     * Logs the cleanup, then asks the service to delete the savepoint whose id run stored in the
     * state. With no stored id, only the log entry is written. The state's source VM must be
     * non-null for the log call.
     */
    private void cleanupFileIndexingDataOnFail(FileIndexingState state) throws FileIndexingServiceException {
        alerter.l7info("services.file.indexing.run.cleanup.failed", state.getSourceVm().getName());
        if (state.getSavepointId() != null) {
            fileIndexingService.deleteSavepoint(Collections.singleton(state.getSavepointId()));
        }
    }

    /**
     * A session already held in the state is reused. Only without one does the service open a new
     * writer session.
     */
    private FileSystemIndexWriterSession createWriterSession(FileIndexingState state) throws StorageFolderServiceException {
        if (state != null && state.getSession() != null) {
            return state.getSession();
        } else {
            return fileIndexingService.createWriterSession();
        }
    }


    /**
     * Weight is 1 when the job's file indexing option is on and 0 otherwise. It does not check the
     * indexing credential, so an object that run will skip for lack of one still counts 1.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        boolean willRun = willRun(jobObjectRunContext);
        return willRun ? 1 : 0;
    }

    /**
     * Uses the same rule as the main run weight, so the cleanup is counted exactly when the main
     * run is.
     */
    @Override
    public int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext) {
        boolean willRun = willRun(jobObjectRunContext);
        return willRun ? 1 : 0;
    }

    private boolean willRun(JobObjectRunContext jobObjectRunContext) {
        Job job = gr.reattach(jobObjectRunContext.getJob());
        return job.getJobOptions().getFileIndexing();
    }
}
