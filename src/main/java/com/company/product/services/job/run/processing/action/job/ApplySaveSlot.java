/*
 * Runs after the job. It reads the edits stored in the job's save slot as JSON, clears the slot
 * and dismisses the save slot alarm, then passes the decoded JobDto to the job management
 * operation to apply. Any throwable is logged, raises a failed save slot alarm and becomes a
 * skipped result that carries the error's description.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.events.JobSaveSlotAlarm;
import com.company.product.services.job.management.core.events.JobSaveSlotFailedAlarm;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.operations.ManageJobOperation;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Applies the edits that were saved while the job ran and waited in its save slot. The slot is
 * emptied in any case; a failure raises an alarm and does not fail the run.
 */
@Component(ApplySaveSlot.BEAN_NAME)
@Scope("prototype")
public class ApplySaveSlot extends AbstractJobAction implements SupportsPostRun {

    public static final String BEAN_NAME = "ApplySaveSlot";

    @Autowired
    private ManageJobOperation manageJobOperation;

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        final Job job = request.getContext().getJob();
        try {
            // The job is read afresh rather than taken from the run context, so edits stored in
            // the slot during the run are seen.
            final String saveSlot = gr.get(Job.class, job.getId()).getSaveSlot();
            if (saveSlot == null) {
                return RunJobActionResponse.skipped(Lang.get("services.job.running.save.empty.skip"));
            }
            // The slot is cleared and its alarm dismissed before the JSON is parsed and applied. A
            // parse or apply failure therefore finds the slot already empty, and only the failed
            // alarm is left.
            emptySaveSlot(job);
            alerter.dismissAlarmsWithName(job, JobSaveSlotAlarm.class);
            JobDto dto = SerializationUtils.getSharedGsonInstance().fromJson(saveSlot, JobDto.class);
            // The job is loaded again after the write, so the edits are applied to a fresh load
            // taken after the slot was cleared.
            manageJobOperation.applySaveSlot(gr.get(Job.class, job.getId()), dto);
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            alerter.alarmError(EventConstants.SOURCE.JOB, new JobSaveSlotFailedAlarm(job));
            return RunJobActionResponse.skipped(Utils.getDescription(t));
        }
    }

    /**
     * Clears the slot on the reattached job inside a gr.write block and flushes at once, so the
     * cleared value is stored before postRun goes on to decode and apply the edits.
     */
    private void emptySaveSlot(Job job) throws Exception {
        gr.write(() -> {
            Job localJob = gr.reattach(job);
            localJob.setSaveSlot(null);
            gr.saveAndFlush(localJob);
        });
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
