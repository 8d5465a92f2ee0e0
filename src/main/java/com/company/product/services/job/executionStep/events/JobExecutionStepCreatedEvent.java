/*
 * Builds a transient event announcing that a job execution step was created. The constructor
 * copies the ids of the step, its job and its job execution, so the event keeps no reference to
 * the step. It also sets localized title and description keys, with the step's source vid as the
 * description argument.
 */
package com.company.product.services.job.executionStep.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.executionStep.model.JobExecutionStep;

@EventObject(id = "jes.created", uuid = "402897816C694079016C6940790D0000", isTransient = true)
public class JobExecutionStepCreatedEvent extends AbstractJobEvent {
    private Long jobExecutionStepId;

    public JobExecutionStepCreatedEvent(JobExecutionStep jobExecutionStep) {
        super();
        jobExecutionStepId = jobExecutionStep.getId();
        // The step's job and job execution must both be non-null, or this line throws
        // NullPointerException.
        setJobInfo(EventJobInfo.create(jobExecutionStep.getJob().getId(), jobExecutionStep.getJobExecution().getId()));
        setL7Title("event.jes.created.title");
        setL7Description("event.jes.created.text", jobExecutionStep.getSourceVid());
    }

    public Long getJobExecutionStepId() {
        return jobExecutionStepId;
    }
}
