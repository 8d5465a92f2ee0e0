/*
 * Builds the job.merge.succeed event for a merge between a source job and a target job. The
 * message names the source job, the job type and the target job, without the time spent that the
 * failed event reports.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "E9AE1F18250D11ED861D0242AC120002",
    id = "job.merge.succeed",
    isTransient = false)
public class JobMergeSucceededEvent extends AbstractJobEvent {

    public JobMergeSucceededEvent(
            Job sourceJob,
            Job targetJob,
            boolean isApplyToTargetJob,
            JobTypeDescriptor jobTypeDescriptor) {
        setL7Title("event.job.merge.succeeded.title");
        setL7Description("event.job.merge.succeeded.text",
                sourceJob.getName(),
                jobTypeDescriptor.getJobTypeName(false),
                targetJob.getName());
        // If isApplyToTargetJob is true, the event is tied to the target job's id; otherwise it is
        // tied to the source job's id.
        setJobInfo(EventJobInfo.create(isApplyToTargetJob ? targetJob.getId() : sourceJob.getId()));
    }
}
