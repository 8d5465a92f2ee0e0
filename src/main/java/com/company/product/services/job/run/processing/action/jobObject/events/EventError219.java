/*
 * Builds the error219 job event from plain strings instead of inventory objects, so the caller
 * supplies the VM name and vid directly.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F07F855484F084EB1E80012",
             id = "error219",
             isTransient = false,
             supportedSeverities = {SEVERITY.WARNING, SEVERITY.ERROR})
public class EventError219 extends AbstractJobEvent {
    public EventError219(final Job job, final String vmName, final String vmVid) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // vmVid is used as given, without going through toVid.
        setRelatedVids(vmVid);

        setL7Title("notification.error219.title", vmName);

        // The description key gets no arguments, and only the title carries the VM name.
        setL7Description("notification.error219.text");
    }
}
