/*
 * Builds the persistent job event reported when a site recovery action finishes successfully. It
 * mirrors the stopped event: the event is tied to the job id, and the succeeded description key
 * receives the action label, the job name and a rendered duration.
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
        uuid = "8A8380815311675B015311675B670002",
        id = "job.site.recovery.action.processing.succeeded",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO }
)
public class SiteRecoveryActionProcessingSucceededEvent extends AbstractJobEvent {

    public SiteRecoveryActionProcessingSucceededEvent(Job job, SiteRecoveryAction siteRecoveryAction, int secondsSpent) {
        var chainActionName = SiteRecoveryActionUtils.getActionNameWithPosition(siteRecoveryAction);

        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.site.recovery.action.processing.succeeded.title");
        // secondsSpent is widened to long before it is multiplied by 1000L, so large counts do not
        // overflow int; 125 seconds becomes 125000 milliseconds before formatting.
        setL7Description("event.site.recovery.action.processing.succeeded.text", chainActionName, job.getName(), RenderingUtils.prettyMilliseconds(secondsSpent * 1000L));
    }

}
