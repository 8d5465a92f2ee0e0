/*
 * Raises the edit3 alarm for a job, naming the job in both title and description. The annotation
 * marks it non-transient and unique, with four supported severities.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "5E03ADDDD77B448A91D66B66EB7D8393",
    id = "edit3",
    isTransient = false,
    unique = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class JobSaveSlotFailedAlarm extends AbstractJobEvent {

    public JobSaveSlotFailedAlarm(Job job) {
        super();
        setL7Title("notification.edit3.title", job.getName());
        setL7Description("notification.edit3.text", job.getName());
        // Job info is built from the job id alone.
        setJobInfo(EventJobInfo.create(job.getId()));
    }
}
