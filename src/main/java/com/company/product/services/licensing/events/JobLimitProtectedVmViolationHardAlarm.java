/*
 * Builds a non-dismissible, job-linked alarm for exceeding the protected virtual machine limit,
 * with fixed localized title and description keys and no message arguments.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event for license has exceeded protected virtual machine limit.
 */
@EventObject(uuid = "8A9E9EB539D4F4CD0139D4FF5B6D0003", id = "lic22",
        dismissible = false, unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class JobLimitProtectedVmViolationHardAlarm extends AbstractJobEvent {

    public JobLimitProtectedVmViolationHardAlarm(final Job job) {
        // Only the job id is kept, wrapped in EventJobInfo; job must be non-null because its id is
        // read here.
        setJobInfo(EventJobInfo.create(job.getId()));

        setL7Title("notification.lic22.title");
        setL7Description("notification.lic22.text");
    }
}
