/*
 * Builds a localized event reporting that a job failed to start. It ties the event to the job's id
 * and fills the description with the job name and the failure reason.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "2C9050823A376EA5013A376EA5E10000", id = "job.start.failed", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR })
public class JobStartFailedEvent extends AbstractJobEvent {

    public JobStartFailedEvent(@N Job job, String reason) {
        // A null job leaves the job info unset, so the constructor accepts a null job without
        // throwing.
        super.setJobInfo((job == null ? null : EventJobInfo.create(job.getId())));
        super.setL7Title("event.job.start.failed.title");
        // Each placeholder has a localized fallback: a null job shows the common.na text, and a
        // null reason shows the common.reason.logs text.
        super.setL7Description("event.job.start.failed.text",
                (job == null ? Lang.get("common.na", new Object[0]) : job.getName()),
                (reason == null ? Lang.get("common.reason.logs", new Object[0]) : reason));
    }
}
