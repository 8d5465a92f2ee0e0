/*
 * Builds the persistent job event for when a whole site recovery action fails. No VM or item is
 * involved, so no related vids are set and the label comes from the action alone. The description
 * carries the label, the job name, the elapsed time and the reason.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.utils.RenderingUtils;

@EventObject(
        uuid = "8A8380815311675B015311675B670005",
        id = "job.site.recovery.action.processing.failed",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO
        }
)
public class SiteRecoveryActionProcessingFailedEvent extends AbstractJobEvent {

    public SiteRecoveryActionProcessingFailedEvent(Job job, SiteRecoveryAction siteRecoveryAction, String reason, int secondsSpent) {
        String actionNameWithPosition = SiteRecoveryActionUtils.getActionNameWithPosition(siteRecoveryAction);

        setJobInfo(EventJobInfo.create(job.getId()));
        // The title key takes no arguments, so every failed action shares the same title.
        setL7Title("event.site.recovery.action.processing.failed.title");
        // Seconds become milliseconds in long arithmetic before formatting, so 125 s becomes
        // 125000 ms. Doing this in int would wrap past about 2,147,483 seconds. The reason goes
        // through the inherited getReason.
        setL7Description("event.site.recovery.action.processing.failed.text",
                actionNameWithPosition,
                job.getName(),
                RenderingUtils.prettyMilliseconds((long) secondsSpent * 1000),
                getReason(reason)
        );
    }
}
