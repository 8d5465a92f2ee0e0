/*
 * Builds the persistent job event reported when a site recovery action stops processing. Like the
 * started event, it links to the job id and sets message keys. Its description also takes a third
 * argument, the time spent rendered through RenderingUtils.prettyMilliseconds.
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
        uuid = "8A8380815311675B015311675B670001",
        id = "job.site.recovery.action.processing.stopped",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO }
)
public class SiteRecoveryActionProcessingStoppedEvent extends AbstractJobEvent {

    public SiteRecoveryActionProcessingStoppedEvent(Job job, SiteRecoveryAction siteRecoveryAction, int secondsSpent) {
        var actionName = SiteRecoveryActionUtils.getActionNameWithPosition(siteRecoveryAction);

        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.site.recovery.action.processing.stopped.title");
        // The 1000L literal makes the multiplication long, so seconds become milliseconds without
        // int overflow; for example, 90 seconds passes 90000 to prettyMilliseconds. Arguments
        // follow the key in this order: action label, job name, duration.
        setL7Description("event.site.recovery.action.processing.stopped.text", actionName, job.getName(), RenderingUtils.prettyMilliseconds(secondsSpent * 1000L));
    }

}
