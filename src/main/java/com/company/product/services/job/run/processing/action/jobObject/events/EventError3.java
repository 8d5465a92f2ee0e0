/*
 * Builds a warning-or-error job event linked to the job object, with a title from the descriptor
 * and job object name and a description that carries caller-supplied details. The constructor sets
 * everything and needs a non-null job, job object and descriptor.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "2C90943A58F613AF0158F613AF630000",
        id = "error3",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError3 extends AbstractJobEvent {

    public EventError3(final Job job, final Identifiable jobObject, final JobTypeDescriptor descriptor, String details) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(jobObject));
        setL7Title("notification.error3.title", descriptor.getName(true), jobObject.getName(), descriptor.getSourceObject(false));

        // The source object wording comes first, then details exactly as the caller passed it,
        // with no check or trimming.
        setL7Description("notification.error3.text", descriptor.getSourceObject(false), details);
    }
}
