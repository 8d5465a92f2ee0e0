/*
 * Builds the job.created event for a new job. The message names the job and its type, and the
 * event keeps the job and its name for readers of the two getters.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "DC7D63E6A45011ECB9090242AC120002",
    id = "job.created",
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class JobCreatedEvent extends AbstractJobEvent {

    private final String jobName;
    private final Job job;

    public JobCreatedEvent(Job job, JobTypeDescriptor jobTypeDescriptor) {
        super();
        setJobInfo(job == null ? null : EventJobInfo.create(job.getId()));
        setL7Title("event.job.created.title");
        // Every event in this package that names a job type passes false to getJobTypeName.
        setL7Description("event.job.created.text", job.getName(), jobTypeDescriptor.getJobTypeName(false));
        // Captures the name at construction, so getJobName keeps returning it even if the Job's
        // name later changes.
        jobName = job.getName();
        this.job = job;
    }

    public String getJobName() {
        return jobName;
    }

    public Job getJob() {
        return job;
    }
}
