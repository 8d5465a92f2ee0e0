/*
 * After a run, reads the job's merge slot and, when it holds a source job vid, merges that job
 * into the job that just ran; the slot is then emptied in every case. The slot is read in a read
 * closure on a reattached copy of the job and cleared in a write closure that saves and flushes.
 * An empty slot gives a skipped response with a localized reason. A failure raises a
 * JobMergeSlotFailedAlarm and also returns skipped rather than failed, while errors during
 * clearing are only logged.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.MergeJobServiceRequest;
import com.company.product.services.job.management.core.events.JobMergeSlotFailedAlarm;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Class to run the post merge job operations.
 *
 */
@Component("ApplyMergeJobSlot")
@Scope("prototype")
public class ApplyMergeJobSlot extends AbstractJobAction implements SupportsPostRun {

    @Autowired
    protected GenericResolver gr;
    @Autowired
    protected JobService jobService;
    @Autowired
    protected JobObjectService jobObjectService;

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            Job targetJob = jobRunContext.getJob();

            // Null when the slot is empty; the merge is attempted only for a non-null vid.
            String sourceJobVid = getMergeJobSlotContents(targetJob);

            RunJobActionResponse result;
            if (sourceJobVid != null) {
                applyMergeJob(sourceJobVid, targetJob.getId());
                result = RunJobActionResponse.succeeded();
            } else {
                result = RunJobActionResponse.skipped(Lang.get("services.job.running.merge.empty.skip"));
            }
            return result;
        } catch (Throwable t) {
            alerter.error(t);
            // The alarm is raised on the job that ran, alongside the logged error.
            alerter.alarmError(EventConstants.SOURCE.JOB, new JobMergeSlotFailedAlarm(request.getContext().getJob()));
            // Returns skipped with the error description, so a failed merge does not fail the
            // post-run step.
            return RunJobActionResponse.skipped(Utils.getDescription(t));
        } finally {
            // Runs after success, skip and failure alike, so a slot value is used at most once and
            // is not retried on a later run.
            emptyJobMergeSlot(request.getContext().getJob());
        }
    }

    private String getMergeJobSlotContents(Job job) throws Exception {
        return (String) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                // Reattaches inside the read closure so the slot is read through the resolver's
                // current session rather than from the passed instance.
                Job localTargetJob = gr.reattach(job);
                if (localTargetJob.getMergeJobSlot() == null) {
                    return null;
                } else {
                    // Unchecked cast to the caller's T; getMergeJobSlotContents casts the result
                    // back to String.
                    return (T) localTargetJob.getMergeJobSlot();
                }
            }
        });
    }

    private void applyMergeJob(String sourceJobVid, Long targetJobId) throws JobServiceException {
        // Converts the slot's vid to a numeric source id; the target is the id of the job that
        // just ran.
        MergeJobServiceRequest request = new MergeJobServiceRequest(InventoryTypeService.getIdFromVid(sourceJobVid), targetJobId);
        jobService.mergeJob(request);
    }

    private void emptyJobMergeSlot(Job job) {
        try {
            gr.write(() -> {
                Job localJob = gr.reattach(job);
                localJob.setMergeJobSlot(null);
                gr.saveAndFlush(localJob);
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        // Constant weight of 1, whatever the context.
        return 1;
    }
}
