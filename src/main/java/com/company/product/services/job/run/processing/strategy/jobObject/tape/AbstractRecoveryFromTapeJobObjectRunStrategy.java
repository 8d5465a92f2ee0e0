/*
 * Builds the ordered action lists that run one job object when a backup is recovered from tape. It
 * returns either the tape-to-repository chain defined here or a tape-to-VM chain from a subclass,
 * depending on flags on the job. getJobObjectActions is the entry point; it accepts only the RUN
 * action type. When a source is skipped, it is dropped from the tape cartridge execution-order
 * state kept in the run context, and waiting responses are retried only for tape-backup related
 * jobs.
 */
package com.company.product.services.job.run.processing.strategy.jobObject.tape;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.text.MessageFormat;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractRecoveryFromTapeJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    /**
     * Job alerter bean, used here to log each skipped source together with the remaining tape
     * execution order.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;
    /**
     * Resolves the backup object for a skipped source so the log line can be prefixed with it.
     */
    @Autowired
    protected GenericResolver gr;


    @Override
    public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
        // The repository check comes first, so a job reporting both flags gets the repository
        // chain. A job reporting neither fails, and the message carries its type and target
        // storage type.
        if (context.getJob().isRecoveryTapeBackupToRepository()) {
            return getRecoveryFromTapeToRepoJobObjectActions();
        } else if (context.getJob().isRecoveryTapeBackupToVm()) {
            return getRecoveryFromTapeToVmJobObjectActions();
        }
        throw new FeatureNotSupportedException(MessageFormat.format("unsupported job type: {0}, target storage type: {1}", context.getJob().getType(), context.getJob().getTargetStorageType()));
    }

    /**
     * Subclasses supply the tape-to-VM chain; it is reached only when the job is not a
     * tape-to-repository recovery.
     */
    protected abstract GetJobObjectActionsResponse getRecoveryFromTapeToVmJobObjectActions();

    public GetJobObjectActionsResponse getRecoveryFromTapeToRepoJobObjectActions() {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_REPO;
        // The data copy and execution-order actions are created once because the same objects go
        // into both the main list and the post list below, so any state they hold is shared
        // between the two phases.
        JobObjectAction recoveryBackupFromTapeDataCopy = create(type, "RecoveryBackupFromTapeDataCopy");
        JobObjectAction runJobObjectExecutionOrder = create(type, "RunJobObjectExecutionOrder");

        // Main run order: target check, preconditions before locking, resource lock, preconditions
        // after locking, execution order, bandwidth, backup mode, and the data copy last. Each
        // cast throws ClassCastException if create returns an action that does not implement
        // SupportsMainJoRun.
        List<SupportsMainJoRun> runActions = CollectionUtils.arlm((SupportsMainJoRun) create(type, "CheckTargetExisting"),
                (SupportsMainJoRun) create(type, "BackupCopyEnforcePreconditionsBeforeLock"),
                (SupportsMainJoRun) create(type, "RecoveryBackupFromTapeLockResources"),//lock
                (SupportsMainJoRun) create(type, "BackupCopyEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) runJobObjectExecutionOrder,
                (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                (SupportsMainJoRun) create(type, "SelectBackupMode"),
                (SupportsMainJoRun) recoveryBackupFromTapeDataCopy);
        // The post run handles the data copy first and the execution order second, which is the
        // reverse of their order in the main run.
        return new GetJobObjectActionsResponse(runActions, CollectionUtils.arl((SupportsPostJoRun) recoveryBackupFromTapeDataCopy,
                (SupportsPostJoRun) runJobObjectExecutionOrder
        ));
    }

    /**
     * Has an effect only for tape-backup related jobs; for any other job it returns without
     * touching state or logging.
     */
    public void onProcessingSkipped(JobRunContext jobRunContext, SourceObjectInfo srcInfo, JobExecutionStep.STATE newStepState) {
        if (jobRunContext.getJob().isTapeBackupRelated()) {
            Job job = jobRunContext.getJob();
            BackupObject backupObject = InventoryUtils.get(gr, srcInfo.getVid());

            TapeCartridgeExecutionOrderState tapeCartridgeState = jobRunContext.getActionState(TapeCartridgeExecutionOrderState.class);
            // The source is removed before logging, so the order string in the message is read
            // after the skipped source has been taken out of the shared state.
            tapeCartridgeState.remove(srcInfo.getVid());
            alerter.l7info(Options.prefixedBy(job, backupObject), "services.tape.jo.execution.order.skip", srcInfo.getVid(), tapeCartridgeState.toOrderedSourceVidsString());
        }
    }

    @Override
    public Boolean shouldRetryOnWaitingResponse(JobObjectRunContext jobObjectRunContext) {
        return jobObjectRunContext.getJob().isTapeBackupRelated();
    }
}
