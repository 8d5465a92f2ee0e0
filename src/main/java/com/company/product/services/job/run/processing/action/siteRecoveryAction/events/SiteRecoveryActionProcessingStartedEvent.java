/*
 * Builds the persistent job event reported when a site recovery action begins processing. The
 * constructor ties the event to the job by its id and gives the base class message keys rather
 * than finished text. The description key gets two arguments: the action label from
 * SiteRecoveryActionUtils.getActionNameWithPosition, then the job name.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

@EventObject(
        uuid = "8A8380815311675B015311675B670000",
        id = "job.site.recovery.action.processing.started",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO }
)
public class SiteRecoveryActionProcessingStartedEvent extends AbstractJobEvent {

    // The job must be non-null, because getId and getName are called on it.
    public SiteRecoveryActionProcessingStartedEvent(Job job, SiteRecoveryAction siteRecoveryAction) {
        var chainActionName = SiteRecoveryActionUtils.getActionNameWithPosition(siteRecoveryAction);

        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.site.recovery.action.processing.started.title");
        setL7Description("event.site.recovery.action.processing.started.text", chainActionName, job.getName());
    }

}
