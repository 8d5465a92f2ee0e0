/*
 * Raises the job.merge.alarm alarm for a job, naming it in title and description. The annotation
 * marks it non-transient and unique, with four supported severities.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "EBCC9E064DD511EC81D30242AC130003",
    id = "job.merge.alarm",
    isTransient = false,
    unique = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class JobMergeSlotFailedAlarm extends AbstractJobEvent {

    public JobMergeSlotFailedAlarm(Job job) {
        super();
        // The title key takes the job name as an argument, unlike the job.created style events,
        // whose titles take none.
        setL7Title("notification.merge.job.slot.alarm.title", job.getName());
        setL7Description("notification.merge.job.slot.alarm.text", job.getName());
        setJobInfo(EventJobInfo.create(job.getId()));
    }
}
