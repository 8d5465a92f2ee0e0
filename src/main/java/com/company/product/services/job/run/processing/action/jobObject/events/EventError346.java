/*
 * Builds a warning-or-error job event that reports an error count for a job object. It links the
 * event to the job object, a saved source object and a job execution. Unlike the descriptor-based
 * events, its texts use only the count, the job object's name and the job's own vid.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

@EventObject(uuid = "8A3D316D78273C7E0178273CCC0F0211",
        id = "error346",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError346 extends AbstractJobEvent {

    public EventError346(final Job job,
                         final SourceObject savedSourceObject,
                         final JobExecution jobExecution,
                         final Identifiable jobObject,
                         final long totalErrors) {

        setJobInfo(EventJobInfo.create(job.getId()));
        // Three related vids are set in one call, so the event can be found from the job object,
        // the saved source object or the job execution.
        setRelatedVids(InventoryTypeService.toVid(jobObject),
                InventoryTypeService.toVid(savedSourceObject),
                InventoryTypeService.toVid(jobExecution));
        // totalErrors is passed as a long into both title and description, so both texts show the
        // same count.
        setL7Title("notification.error346.title", totalErrors, jobObject.getName());
        // The job itself is converted to a vid here for the description, rather than listed among
        // the related vids.
        setL7Description("notification.error346.text", totalErrors, InventoryTypeService.toVid(job));
    }
}
