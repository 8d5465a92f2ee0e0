/*
 * Reports a message posted for a job and is tied to the job id only. The job name, the message in
 * lower case and the job type name are the description arguments.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "4028F3814FA767DC014FA767DC470000", id = "je.posting.message", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class JobExecutionPostingMessageEvent extends AbstractJobEvent {


    public JobExecutionPostingMessageEvent(Job job, String message, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.je.posting.message.title");
        // message is lower-cased with the default locale, so it must be non-null; a null message
        // throws NullPointerException before the description is set.
        setL7Description("event.je.posting.message.text", job.getName(), message.toLowerCase(),
                descriptor.getJobTypeName(false)
        );

    }
}
