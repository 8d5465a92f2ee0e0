/*
 * Builds the persistent job event for when a whole site recovery action is skipped. It is tied to
 * the job by id only, with no related vids.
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
        uuid = "8A8380815311675B015311675B670003",
        id = "job.site.recovery.action.processing.skipped",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO
        }
)
public class SiteRecoveryActionProcessingSkippedEvent extends AbstractJobEvent {

    public SiteRecoveryActionProcessingSkippedEvent(Job job, SiteRecoveryAction siteRecoveryAction) {
        // The label is built from the action alone, unlike the item events, which also take the
        // action object and the VM.
        String actionNameWithPosition = SiteRecoveryActionUtils.getActionNameWithPosition(siteRecoveryAction);

        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.site.recovery.action.processing.skipped.title");
        // Only the label and the job name fill the description. No duration or reason is passed.
        setL7Description("event.site.recovery.action.processing.skipped.text",
                actionNameWithPosition,
                job.getName()
        );
    }
}
