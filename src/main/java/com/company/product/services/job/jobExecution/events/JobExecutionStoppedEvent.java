/*
 * Reports a stopped job run and links the event to the job and the execution. It keeps the job id,
 * name and execution id for the getters. The description is built from the job name, the job type
 * name, an optional stop-reason clause and the elapsed time, and only the enum stop reason shapes
 * the clause.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "8A9E9ED135BEAD280135BEB5F9A70001", id = "je.stopped",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class JobExecutionStoppedEvent extends AbstractJobEvent {

    private Long jobExecutionId;
    private Long jobId;
    private String jobName;

    public JobExecutionStoppedEvent(Job job, String reason, JobRunTask.STOP_REASON stopReason, int secondsSpent, Long jobExecutionId, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        this.jobExecutionId = jobExecutionId;
        this.jobId = job.getId();
        this.jobName = job.getName();
        String stopReasonDescription = createStopReasonDescription(stopReason);
        setL7Title("event.je.stopped.title");
        setL7Description("event.je.stopped.text",
                job.getName(),
                descriptor.getJobTypeName(false),
                stopReasonDescription.isEmpty() ? stopReasonDescription : " " + stopReasonDescription, //reason
                RenderingUtils.prettyMilliseconds(secondsSpent * 1000));
    }

    // Maps a stop reason to its clause. Only DATABASE_SWITCH has one; null and every other value
    // leave the empty string, since the switch has no other cases.
    private String createStopReasonDescription(JobRunTask.STOP_REASON stopReason) {
        String stopReasonDescription = "";
        if (stopReason != null) {
            switch (stopReason) {
                case DATABASE_SWITCH:
                    stopReasonDescription = Lang.get("event.je.stopped.reason.switch", new Object[0]);
                    break;
            }
        }
        return stopReasonDescription;
    }

    public Long getJobId() {
        return jobId;
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public String getJobName() {
        return jobName;
    }
}
