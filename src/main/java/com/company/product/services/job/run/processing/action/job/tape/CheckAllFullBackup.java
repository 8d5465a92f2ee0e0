/*
 * Main-run action that decides whether every job object of a backup-copy-to-tape job will get a
 * full backup, and records the answer in the shared TapeCartridgeExecutionOrderState. It reads the
 * per-object steps from the ExecutionStepState in the run context. It asks SelectBackupModeService
 * about each object whose run type is RUN and stops at the first one that is not full. It depends
 * on the order state having been added to the context earlier, as
 * CreateTapeCartridgeExecutionOrder does; this action only reads that state and sets its flag.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.SelectBackupModeService;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Check all full backup, for full backup as tape cartridge managing means and options are fulfilled.
 * If on some job object is run type RUN and not FULL then action is cancelled by this particular job object and does not continue.
 */
@Component(CheckAllFullBackup.BEAN_NAME)
@Scope("prototype")
public class CheckAllFullBackup extends AbstractJobTapeAction implements SupportsMainRun {

    public final static String BEAN_NAME = "CheckAllFullBackup";

    @Autowired
    private SelectBackupModeService selectBackupModeService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request)
    {
        try {
            Job job = request.getContext().getJob();

            // Rejects jobs this action cannot handle; the thrown exception is caught below and
            // turned into a failed response.
            if (!job.isBackupCopyToTape()) {
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
            }

            JobOptions jobOptions = gr.reattach(job.getJobOptions());
            // Any appending mode other than START_FULL_BACKUP_WITH_NEW_TAPE succeeds at once
            // without touching the all-full flag.
            if (JobOptions.TAPE_APPENDING.START_FULL_BACKUP_WITH_NEW_TAPE != jobOptions.getTapeAppending()) {
                // only when tape appending is START_FULL_BACKUP_WITH_NEW_TAPE it is necessary to continue
                return RunJobActionResponse.succeeded();
            }

            JobRunContext jobRunContext = request.getContext();
            ExecutionStepState executionSteps = jobRunContext.getActionState(ExecutionStepState.class);
            Map<String, ExecutionStepMetadata> jobObjectToStep = executionSteps.getJobObjectToStep();
            // The outcome depends only on whether some RUN object is not full, so the iteration
            // order of the map does not change the result.
            for (String soVid : jobObjectToStep.keySet()) {
                // Checked once per object, so a stopped job ends the loop with a stopped response
                // and leaves the flag unset.
                if (request.getContext().isStopped()) {
                    return RunJobActionResponse.stopped();
                }

                ExecutionStepMetadata stepMetadata = jobObjectToStep.get(soVid);
                // Objects with any other run type are skipped and never block the result. For
                // example, if no object has run type RUN, the loop finishes and the flag is set to
                // true.
                if (ExecutionStepMetadata.RUN_TYPE.RUN == stepMetadata.getRunType()) {
                    JobObject jobObject = (JobObject) InventoryUtils.get(gr, soVid);

                    // Asks the backup mode service, with the execution id, the job, this object
                    // and the job start time from the run statistics, whether the object gets a
                    // full backup; the last argument is always false here.
                    SelectBackupModeResponse response = selectBackupModeService.doSelectFullBackupMode(jobRunContext.getJobExecutionId(), job, jobObject, jobRunContext.getJobRunStatistics().getJobStarted(), false);
                    if (!response.isFullBackup()) {
                        // there is any job object which does not need full backup, so clean it all, no need to set state any more
                        alerter.l7info("services.tape.job.check.all.full.backup.finished.false");
                        return RunJobActionResponse.succeeded();
                    }
                }
            }

            // Reached only when every RUN object needs a full backup. The flag goes into the state
            // shared through the run context, where other actions reading that state can see it.
            TapeCartridgeExecutionOrderState jobTapeState = jobRunContext.getActionState(TapeCartridgeExecutionOrderState.class);
            jobTapeState.setAllFullBackup(true);

            alerter.l7info("services.tape.job.check.all.full.backup.finished.true");

            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(Lang.get("services.tape.job.check.all.full.backup.failed"));
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext)
    {
        // Fixed main-run weight of 2, independent of the context.
        return 2;
    }
}
