/*
 * Decides whether a job object of a backup, backup copy or tape-recovery job is processed as a
 * full or an incremental backup. The rule depends on the kind of target storage, which must be a
 * backup repository or tape storage. The chosen SelectBackupModeResponse is logged and stored on
 * the job object context as action state. Its full flag is written to the job execution step, and
 * the returned step replaces the one in the context. Every failure, including an unsupported job
 * or storage, becomes a failed response that cannot be retried.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.SelectBackupModeService;
import com.company.product.services.job.run.processing.service.backupMode.SelectBackupModeServiceException;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(SelectBackupMode.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SelectBackupMode extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "SelectBackupMode";

    @Autowired
    private SelectBackupModeService selectBackupModeService;
    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP,Job.TYPE.BACKUP_COPY, Job.TYPE.RECOVERY_VMS_FROM_TAPE);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            Job job = gr.reattach(jobObjectRunContext.getJob());

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            // Rejects tape recovery whose destination is not a repository, even though
            // RECOVERY_VMS_FROM_TAPE is in the supported set.
            if (job.isRecoveryTapeBackup() && !job.isRecoveryTapeBackupToRepository()) {
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
            }
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());

            // The target storage VID decides the branch. Storage that is neither a repository nor
            // tape storage throws, and the catch turns that into a non-retryable failure.
            StorageType targetStorageType = InventoryUtils.getExisting(gr, sourceObject.getTargetStorageVid());
            final SelectBackupModeResponse response;

            if (targetStorageType instanceof BackupRepository) {
                // Both branches take the execution id and the job start time from the parent job
                // run context.
                response = selectBackupModeForRepository(job, sourceObject, (BackupRepository) targetStorageType, jobRunContext.getJobExecutionId(), jobRunContext.getJobRunStatistics().getJobStarted());

            } else if (targetStorageType instanceof TargetTapeBackupStorage) {
                response = selectBackupModeForTape(job, sourceObject, jobRunContext.getJobExecutionId(), jobRunContext.getJobRunStatistics().getJobStarted());

            } else {
                throw new FeatureNotSupportedException("target storage is not supported");
            }

            alerter.l7info("services.jobrunner.jo.action.backup.mode.selected", response.toString());
            jobObjectRunContext.addActionState(response);

            // The step returned by the update is put back into the context, so the context holds
            // the step with the recorded backup type.
            JobExecutionStep jes = jobExecutionStepService.updateLastRunBackupType(jobObjectRunContext.getJobExecutionStep(), response.isFullBackup());
            jobObjectRunContext.setJobExecutionStep(jes);

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Tape always uses the ACTIVE full-backup mode and defaults to a full backup. The service is
     * asked only when the source object has a target whose last full backup date is known, and
     * only its full flag is kept. For example, no target VID gives full=true with ACTIVE, and a
     * target with no recorded full backup gives the same result.
     */
    private SelectBackupModeResponse selectBackupModeForTape(Job job, SourceObject sourceObject, Long jobExecutionId, DateTime jobStarted) throws SelectBackupModeServiceException {
        JobConstants.FULL_BACKUP_MODE fullBackupMode = JobConstants.FULL_BACKUP_MODE.ACTIVE;

        boolean fullBackup = true;
        if (sourceObject.getTargetVid() != null) {
            DateTime lastFullBackupCreated = selectBackupModeService.getLastFullBackupCreated(sourceObject.getTargetVid());
            if (lastFullBackupCreated != null) {
                SelectBackupModeResponse response = selectBackupModeService.doSelectFullBackupMode(jobExecutionId, job, sourceObject, jobStarted, false);
                fullBackup = response.isFullBackup();
            }
        }
        SelectBackupModeResponse response = new SelectBackupModeResponse(fullBackup, fullBackupMode);

        return response;
    }

    private SelectBackupModeResponse selectBackupModeForRepository(Job job, SourceObject sourceObject, BackupRepository backupRepository, Long jobExecutionId, DateTime jobStarted) throws SelectBackupModeServiceException {

        SelectBackupModeResponse response;
        // The repository's data storage type picks the rule, and any type without a case throws
        // FeatureNotSupportedException.
        switch (backupRepository.getDataStorageType()) {
            case FOREVER_INCREMENTAL:
                // no need to select backup mode
                alerter.l7info("services.jobrunner.jo.action.backup.mode.skip");
                // Forever-incremental repositories never take a full backup here, and the mode is
                // left null.
                response = new SelectBackupModeResponse(false, null);
                break;
            case INCREMENTAL_WITH_FULL_BACKUPS:
                response = selectBackupModeService.doSelectFullBackupMode(jobExecutionId, job, sourceObject, jobStarted, false);
                // A tape recovery into a repository that already has a target keeps the service's
                // full flag but forces the SYNTHETIC mode.
                if (job.isRecoveryTapeBackupToRepository() && sourceObject.getTargetVid() != null) {
                    JobConstants.FULL_BACKUP_MODE fullBackupMode = JobConstants.FULL_BACKUP_MODE.SYNTHETIC;
                    response = new SelectBackupModeResponse(response.isFullBackup(), fullBackupMode);
                }
                break;
            case SAAS_REPOSITORY:
                // SaaS repositories use the service's answer unchanged, with no mode override.
                response = selectBackupModeService.doSelectFullBackupMode(jobExecutionId, job, sourceObject, jobStarted, false);
                break;
            default:
                throw new FeatureNotSupportedException("Unsupported repository data storage type: " + backupRepository.getDataStorageType());
        }

        return response;
    }
}
