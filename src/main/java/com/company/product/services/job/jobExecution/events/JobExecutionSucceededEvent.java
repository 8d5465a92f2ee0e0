/*
 * Reports a successful job run and links the event to the job id and the execution id. It keeps
 * the job id, name and execution id for the getters. It renders the job name, the elapsed time and
 * the job type name into the description.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "8A9E9ED135BEAD280135BEB66BE50002", id = "je.succeeded", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class JobExecutionSucceededEvent extends AbstractJobEvent {

    private Long jobExecutionId;
    private Long jobId;
    private String jobName;

    public JobExecutionSucceededEvent(Job job, String reason, int secondsSpent, Long jobExecutionId, JobTypeDescriptor descriptor) {
        // job and descriptor are dereferenced directly, so both must be non-null.
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        this.jobExecutionId = jobExecutionId;
        this.jobId = job.getId();
        this.jobName = job.getName();
        setL7Title("event.je.succeeded.title");
        setL7Description("event.je.succeeded.text",
                job.getName(),
                RenderingUtils.prettyMilliseconds(secondsSpent * 1000),
                descriptor.getJobTypeName(false)
        );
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
