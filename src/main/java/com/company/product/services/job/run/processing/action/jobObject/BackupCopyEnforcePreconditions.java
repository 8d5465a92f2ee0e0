/*
 * Runs the checks that must pass before a backup copy or recovery-from-tape job object is
 * processed. Each check returns early on failure: first ICT on the source object, then source and
 * target storage, then whether the source backup still exists, then the target backup. Shared
 * collaborators such as gr, alerter, eventRenderingService and activity come from the superclass.
 * Any Throwable is reported and turned into a failure that may be retried.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError4;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackups;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every bean lookup its own instance, so nothing set on one instance is seen
 * by another job object's run.
 */
@Component(BackupCopyEnforcePreconditions.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class BackupCopyEnforcePreconditions extends AbstractEnforcePreconditionsForBackups {

    public final static String BEAN_NAME = "BackupCopyEnforcePreconditionsAfterLock";
    /**
     * Only these job types pass the assertSupportedJob check in run.
     */
    private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP_COPY, Job.TYPE.RECOVERY_VMS_FROM_TAPE);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            // Checked before any ICT or storage work, so other job types never reach those calls.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            RunIctOnSourceObjectResponse response = runIctOnJobObject(sourceObject, job, null, jobObjectRunContext);
            // FAIL and SKIP use the same localized reason and copy the ICT response's retry flag.
            // Any other RUN value falls through to the storage checks.
            if (response.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL)
                return RunJobObjectActionResponse.failed().setCanRetry(response.shouldRetry())
                        .setReason(Lang.get("services.jobrunner.jo.action.preconditions.reason.ict"));
            else if (response.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP)
                return RunJobObjectActionResponse.skipRun().setCanRetry(response.shouldRetry())
                        .setReason(Lang.get("services.jobrunner.jo.action.preconditions.reason.ict"));

            // A non-ok storage result is returned unchanged, so the caller gets the storage
            // check's own reason and retry flag.
            RunJobObjectActionResponse checkResponse = checkSourceAndTargetStorage(request);
            if (!checkResponse.isOk())
                return checkResponse;

            // The source is checked only when a source vid is set. A failure here carries no
            // reason, because checkSourceBackup has already raised an event with the details.
            if (sourceObject.getSourceVid() != null && !checkSourceBackup(job, sourceObject))
                return RunJobObjectActionResponse.failed();

            // The target backup is inspected only when the source object has a target vid.
            if (sourceObject.getTargetVid() != null)
                checkTargetBackup(job, sourceObject);

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            // Catches Errors as well as exceptions, so a failed check never escapes the action; it
            // always ends in a failure that can be retried.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }

    }

    /**
     * Returns false only when the backup's condition is not found. A repository that reattaches to
     * null counts as passing.
     */
    private boolean checkSourceBackup(Job job, SourceObject sourceObject) {
        BackupObject sourceBackupObject = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        BackupRepository backupRepository = gr.reattach(sourceBackupObject.getRepository());
        if (backupRepository == null)
            return true;
        else if (sourceBackupObject.getCondition().isNotFound()) {
            // The event carries the job, the missing backup, its repository and a rendered
            // description of the backup's vid. It is raised before returning false.
            alarm(new EventError4(
                    job,
                    sourceBackupObject,
                    null,
                    backupRepository,
                    eventRenderingService.describe(activity, sourceBackupObject.getHvType(), InventoryTypeService.toVid(sourceBackupObject))
            ));
            return false;
        } else {
            // TODO Does we need another backup object state (e. g. partly deleted => some VDs are missing)?
            return true;
        }
    }
}
