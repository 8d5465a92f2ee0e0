/*
 * Raises the job.priority.edit alarm for a job, naming it in title and description. The annotation
 * marks it non-transient and unique.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "8A9E9ED33996F6F5013996FFDA1A0005",
    id = "job.priority.edit",
    isTransient = false,
    unique = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class JobPriorityEditedAlarm extends AbstractJobEvent {

    public JobPriorityEditedAlarm(Job job) {
        // The message keys are the notification.edit6 ones, not keys derived from the event id.
        setL7Title("notification.edit6.title", job.getName());
        setL7Description("notification.edit6.text", job.getName());
        setJobInfo(EventJobInfo.create(job.getId()));
    }
}
