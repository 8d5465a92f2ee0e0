/*
 * Builds a scan-related job event whose title names a backup and whose description shows a timeout
 * value. The job may be null, in which case no job info is set.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "53649201B73141979BB053CB9D8C18FE",
             id = "error350",
             supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError350 extends AbstractJobEvent {

    public EventError350(final Job job,
            final String backupName, final Integer timeout) {

        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("notification.error350.title", backupName);
        // timeout is a boxed Integer passed straight to the description, so a null value is not
        // rejected here.
        setL7Description("notification.error350.text", timeout);
    }

}
