/*
 * Builds the update counterpart of the creation event, with the jes.updated id and update message
 * keys. It records only the step, job and execution ids taken from the step passed in.
 */
package com.company.product.services.job.executionStep.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.executionStep.model.JobExecutionStep;

@EventObject(id = "jes.updated", uuid = "E8A2A362BCC711EDAFA10242AC120002", isTransient = true)
public class JobExecutionStepUpdatedEvent extends AbstractJobEvent {

    private Long jobExecutionStepId;

    public JobExecutionStepUpdatedEvent(JobExecutionStep jes) {
        super();
        jobExecutionStepId = jes.getId();
        // getJob() and getJobExecution() must both return non-null, or this line throws
        // NullPointerException.
        setJobInfo(EventJobInfo.create(jes.getJob().getId(), jes.getJobExecution().getId()));
        setL7Title("event.jes.updated.title");
        setL7Description("event.jes.updated.text", jes.getSourceVid());
    }

    public Long getJobExecutionStepId() {
        return jobExecutionStepId;
    }
}
