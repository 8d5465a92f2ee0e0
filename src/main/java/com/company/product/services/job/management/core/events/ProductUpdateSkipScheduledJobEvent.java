/*
 * Builds an event about a skipped scheduled job, keyed by the job id and naming the job through
 * the autoupdate message keys.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;

@EventObject(uuid = "CE4C871B5D7040AA9E3A032510327208", id = "skip.scheduled.job", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING })
public class ProductUpdateSkipScheduledJobEvent extends AbstractJobEvent {

    // Unlike the start and stop failure events, there is no null fallback: jobName goes to the
    // description as is, and jobId goes straight to EventJobInfo.create.
    public ProductUpdateSkipScheduledJobEvent(String jobName, Long jobId) {
        super.setJobInfo(EventJobInfo.create(jobId));
        super.setL7Title("autoupdate.skip.scheduled.job.event.title");
        super.setL7Description("autoupdate.skip.scheduled.job.event.text", jobName);
    }
}
