/*
 * Raises the edit2 alarm for a job, naming the job in both title and description. The annotation
 * marks it non-transient and unique, with four supported severities.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "8A9E9ED33996F6F5013996FFDA1A0001",
    id = "edit2",
    isTransient = false,
    unique = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class JobEditedAlarm extends AbstractJobEvent {

    // There is no explicit super() call. Java still runs the no-argument AbstractJobEvent
    // constructor before these setters.
    public JobEditedAlarm(Job job) {
        setL7Title("notification.edit2.title", job.getName());
        setL7Description("notification.edit2.text", job.getName());
        setJobInfo(EventJobInfo.create(job.getId()));
    }
}
