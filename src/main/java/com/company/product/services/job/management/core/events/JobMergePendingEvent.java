/*
 * Builds the job.merge.pending event for a merge between a source job and a target job. The
 * message names the source job, the job type and the target job. The annotation marks the event
 * non-transient.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "E6F07EBD72E74A9AB0F4C4BC1A032594",
    id = "job.merge.pending",
    isTransient = false)
public class JobMergePendingEvent extends AbstractJobEvent {

    public JobMergePendingEvent(
            Job sourceJob,
            Job targetJob,
            boolean isApplyToTargetJob,
            JobTypeDescriptor jobTypeDescriptor) {
        setL7Title("event.job.merge.pending.title");
        setL7Description("event.job.merge.pending.text",
                sourceJob.getName(),
                jobTypeDescriptor.getJobTypeName(false),
                targetJob.getName());
        // The flag picks which job the event belongs to. If true, the target id is used; if false,
        // the source id is used.
        setJobInfo(EventJobInfo.create(isApplyToTargetJob ? targetJob.getId() : sourceJob.getId()));
    }
}
