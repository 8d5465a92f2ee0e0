/*
 * Builds the edit5 event for a modified job. The message names the job and its type, and the event
 * keeps the job and its name for readers of the two getters. Unlike the edit alarms, the
 * annotation leaves it transient and not unique.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "8A9E9ED33996F6F5013996FFDA1A0001",
    id = "edit5",
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class JobModifiedEvent extends AbstractJobEvent {

    private final String jobName;
    private final Job job;

    public JobModifiedEvent(Job job, JobTypeDescriptor jobTypeDescriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.edit5.title");
        setL7Description("notification.edit5.text", job.getName(), jobTypeDescriptor.getJobTypeName(false));
        // The name is copied at construction, so getJobName returns it as it was then, even if the
        // Job's name changes afterwards.
        jobName = job.getName();
        this.job = job;
    }

    public Job getJob() {
        return job;
    }

    public String getJobName() {
        return jobName;
    }
}
