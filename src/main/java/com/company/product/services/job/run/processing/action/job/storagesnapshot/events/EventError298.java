/*
 * Defines the job event registered as error298, which can be raised with ERROR or WARNING
 * severity. The constructor ties the event to the job id and uses the snapshot id, not the job
 * name, as the title argument. The description gets the snapshot id followed by the reason as
 * returned by the inherited getReason.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "2C90948G55013H22011T6TACO4426R0006",
    id = "error298",
    supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventError298 extends AbstractJobEvent {

    public EventError298(Job job, String snapshotId, @N String reason)
    {
        setJobInfo(EventJobInfo.create(job.getId()));

        setL7Title("notification.error298.title", snapshotId);
        setL7Description("notification.error298.text", snapshotId, getReason(reason));
    }
}
