/*
 * Builds the joex35 job event for a job and one of its schedules. The message carries two groups
 * of schedule details, skipped and higher, each given as number, type and retention strings. The
 * constructor fills the localized title and description from the job's vid, its name and these six
 * strings, in that order.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "2C909434550134420155013442620007",
    id = "joex35",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class EventJoex35 extends AbstractJobEvent {

    public EventJoex35(
        Job job,
        String jobScheduleName,
        String scheduleSkippedNumber,
        String scheduleSkippedType,
        String scheduleSkippedRetention,
        String scheduleHigherNumber,
        String scheduleHigherType,
        String scheduleHigherRetention) {
        super();
        // The schedule name goes into the job info beside the job id. The other events in this
        // package pass only the id.
        setJobInfo(EventJobInfo.create(job.getId(), jobScheduleName));
        setL7Title("notification.joex35.title", InventoryTypeService.toVid(job), job.getName());
        // Argument order here must match the placeholders of notification.joex35.text: vid, name,
        // then skipped and higher triples.
        setL7Description(
            "notification.joex35.text",
            InventoryTypeService.toVid(job),
            job.getName(),
            scheduleSkippedNumber,
            scheduleSkippedType,
            scheduleSkippedRetention,
            scheduleHigherNumber,
            scheduleHigherType,
            scheduleHigherRetention);
    }
}
