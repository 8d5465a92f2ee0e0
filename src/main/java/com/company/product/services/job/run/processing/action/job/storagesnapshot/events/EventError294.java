/*
 * Defines the job event registered as error294, which can be raised with ERROR or WARNING
 * severity. The constructor stores only the job id as job info and puts the job name into the
 * title. The description gets the job name plus the reason passed through the inherited getReason.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "2C90948G55013H22011T6TACO4426R0001",
    id = "error294",
    supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventError294 extends AbstractJobEvent {

    public EventError294(Job job,String reason)
    {
        setJobInfo(EventJobInfo.create(job.getId()));

        setL7Title("notification.error294.title",job.getName());
        setL7Description("notification.error294.text",job.getName(),getReason(reason));
    }
}
