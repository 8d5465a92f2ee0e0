/*
 * Builds the job.merge.failed event for a merge between a source job and a target job. The message
 * names both jobs and the job type, and gives the time spent formatted by
 * RenderingUtils.prettySeconds.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.RenderingUtils;

@EventObject(
    uuid = "C8245C8C4A544BE9A8C5800D16A77A5B",
    id = "job.merge.failed",
    isTransient = false)
public class JobMergeFailedEvent extends AbstractJobEvent {

    public JobMergeFailedEvent(
            Job sourceJob,
            Job targetJob,
            boolean isApplyToTargetJob,
            Integer timeSpent,
            JobTypeDescriptor jobTypeDescriptor) {
        setL7Title("event.job.merge.failed.title");
        setL7Description("event.job.merge.failed.text",
                sourceJob.getName(),
                jobTypeDescriptor.getJobTypeName(false),
                targetJob.getName(),
                RenderingUtils.prettySeconds(timeSpent));
        // Attaches the event to the target job when isApplyToTargetJob is true, and to the source
        // job otherwise. For example, source id A, target id B and flag false give job info for A.
        setJobInfo(EventJobInfo.create(isApplyToTargetJob ? targetJob.getId() : sourceJob.getId()));
    }
}
