/*
 * Builds a persistent job alarm (event id joex21) reporting that no transporters exist for a job,
 * titled with the job's source parent description. It carries no verdicts and, because it does not
 * implement CustomInfoAware, no custom info either.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

@SuppressWarnings("unused")
@EventObject(uuid = "8A9E9EF43F584962013F584D6D560001", id = "joex21",
        isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING })
public class NoTransportersExistAlarm extends AbstractJobEvent {

    public NoTransportersExistAlarm(Job job, @N SiteRecoveryAction siteRecoveryAction) {
        String sourceParentDescription = getSourceParentDescription(job, siteRecoveryAction);
        setL7Title("notification.joex21.title", sourceParentDescription);
        // The description key takes no arguments, so the source parent description appears only in
        // the title.
        setL7Description("notification.joex21.text");
        setJobInfo(EventJobInfo.create(job.getId()));
    }

}
