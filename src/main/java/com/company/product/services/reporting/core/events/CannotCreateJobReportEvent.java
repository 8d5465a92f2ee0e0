/*
 * Describes a failure to create a job report as a job-linked event. It carries the job's id, a
 * localized title and a description with the job name and a reason.
 */
package com.company.product.services.reporting.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "8A9E9ED23B3925BC013B3925BCAA0000",
        id = "reporting.job.failed",
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO},
        isTransient = false
)
public class CannotCreateJobReportEvent extends AbstractJobEvent {
    public CannotCreateJobReportEvent(Job job, final String reason) {
        super();
        // The job is dereferenced here and below, so a null job throws NullPointerException before
        // the event is built. Only the job id is attached, through EventJobInfo.create.
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.reporting.job.failed.title");
        // Uses the same fallback as the other reporting failure events: a null reason becomes the
        // localized common.reason.logs text.
        setL7Description("event.reporting.job.failed.text", job.getName(), getReason(reason != null ? reason : Lang.get("common.reason.logs")));
    }

}
