/*
 * Reports that a run of a job could not be created, carrying only the job id and no execution id.
 * The description is filled from the job name and from the job type name taken from the
 * descriptor.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "2C905082336017630133603357B00004", id = "je.create.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING})
public class JobExecutionCreationFailedEvent extends AbstractJobEvent {

    public JobExecutionCreationFailedEvent(Job job, JobTypeDescriptor descriptor) {
        // Uses the single-argument create, unlike the run events that also pass an execution id.
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.je.create.failed.title");
        setL7Description("event.je.create.failed.text", job.getName(),
                descriptor.getJobTypeName(false));

    }
}
