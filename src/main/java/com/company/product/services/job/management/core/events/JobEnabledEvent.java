/*
 * Builds the job.enabled event for a job. It takes the same inputs and shape as the job.disabled
 * event but uses the enabled message keys, naming the job and its type and exposing the job
 * through getJob.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "2C9B70A184E290DF0184E290DF2B0000",
    id = "job.enabled",
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class JobEnabledEvent extends AbstractJobEvent {

    private final Job job;

    public JobEnabledEvent(
            Job job, JobTypeDescriptor jobTypeDescriptor, Job.DISABLE_REASON jobDisableReason) {
        super();
        // The title key takes no arguments, so the job and type names appear only in the
        // description.
        setL7Title("event.job.enabled.title");
        setL7Description(
                "event.job.enabled.text", job.getName(), jobTypeDescriptor.getJobTypeName(false));
        // Job info is built from the job id alone.
        setJobInfo(EventJobInfo.create(job.getId()));
        this.job = job;
    }

    public Job getJob() {
        return job;
    }
}
