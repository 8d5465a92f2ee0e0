/*
 * Defines the job event registered as error253, which can be raised with ERROR or WARNING
 * severity. Its constructor ties the event to the job only through the job id. It fills both the
 * localized title and the description with the snapshot name.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "2C90948G55013H22011T6TACO4426R0003",
    id = "error253",
    supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventError253 extends AbstractJobEvent {

    public EventError253(Job job, String snapshotName)
    {
        setJobInfo(EventJobInfo.create(job.getId()));

        setL7Title("notification.error253.title",snapshotName);
        setL7Description("notification.error253.text",snapshotName);
    }
}
