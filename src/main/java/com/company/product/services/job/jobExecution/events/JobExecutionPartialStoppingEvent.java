/*
 * Reports that a job is being partially stopped and is tied to the job id only. The description is
 * built from the job name, a reason and the job type name.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380816224D416016224D4169D0000", id = "je.partial.stopping", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class JobExecutionPartialStoppingEvent extends AbstractJobEvent {

    public JobExecutionPartialStoppingEvent(Job job, String reason, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.je.stopping.partial.title");
        // A null reason falls back to the common.reason.logs text. Either value then goes through
        // the inherited getReason before taking the second description slot.
        setL7Description("event.je.stopping.partial.text",
                job.getName(),
                getReason(reason != null ? reason : Lang.get("common.reason.logs", new Object[0])),
                descriptor.getJobTypeName(false)
        );
    }
}
