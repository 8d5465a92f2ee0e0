/*
 * Reports that a job run is running and links it to the job id and the execution id. It keeps the
 * execution id, the initiating user id and the scheduled flag for the getters. Only the job name
 * and the job type name reach the description.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A9E9ED334A84A680134A84A68D70000", id = "je.running", isTransient = false)
public class JobExecutionRunningEvent extends AbstractJobEvent {

    private Long jobExecutionId;
    private boolean scheduled;
    /**
     * Stored as given with no check, and never used in the description.
     */
    private Long initiatedByUserId;

    public JobExecutionRunningEvent(Job job, Long jobExecutionId, Long initiatedByUserId, boolean scheduled, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        this.jobExecutionId = jobExecutionId;
        this.initiatedByUserId = initiatedByUserId;
        this.scheduled = scheduled;
        setL7Title("event.je.running.title");
        setL7Description("event.je.running.text", job.getName(), descriptor.getJobTypeName(false));
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public Long getInitiatedByUserId() {
        return initiatedByUserId;
    }

    public boolean isScheduled() {
        return scheduled;
    }
}
