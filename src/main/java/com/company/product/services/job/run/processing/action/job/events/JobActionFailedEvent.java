/*
 * Builds the persistent job event raised when a job action fails, carrying the job id, a localized
 * title and a description that names the action and the reason, and when a retry is planned, the
 * retry interval in whole minutes.
 */
package com.company.product.services.job.run.processing.action.job.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "2C90508249993D030149993D03600000",
    id = "job.action.run.failed",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.INFO})
public class JobActionFailedEvent extends AbstractJobEvent {

    public JobActionFailedEvent(Job job, String actionName, String reason) {
        // The short form means no retry, so the zero interval is never shown.
        this(job, actionName, reason, false, 0);
    }

    public JobActionFailedEvent(Job job, String actionName, String reason, boolean willRetry, long intervalMs) {

        // A null job leaves the job info null instead of failing.
        setJobInfo(job == null ? null : EventJobInfo.create(job.getId()));

        setL7Title("event.job.action.failed.title");

        // intervalMs / 60000 is integer division, so 90000 ms shows as 1 minute and anything under
        // 60000 shows as 0.
        if (willRetry)
            setL7Description("event.job.action.failed.text2", actionName, intervalMs / 60000, getReason(reason));
        else
            setL7Description("event.job.action.failed.text", actionName, getReason(reason));
    }

}
