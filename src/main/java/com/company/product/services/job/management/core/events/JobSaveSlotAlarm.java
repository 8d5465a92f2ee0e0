/*
 * Raises the edit4 alarm for a job, naming the job in both title and description. The annotation
 * marks it non-transient and unique, with four supported severities.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "21C14E00480E11EAAAEF0800200C9A66",
    id = "edit4",
    isTransient = false,
    unique = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class JobSaveSlotAlarm extends AbstractJobEvent {

    public JobSaveSlotAlarm(Job job) {
        super();
        setL7Title("notification.edit4.title", job.getName());
        setL7Description("notification.edit4.text", job.getName());
        // Job info is built from the job id alone.
        setJobInfo(EventJobInfo.create(job.getId()));
    }
}
