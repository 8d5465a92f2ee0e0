/*
 * Builds a warning-or-error job event that links to both the job object and a separate source
 * object. The title names only the job type and job object, and the description names only the
 * source object. The constructor dereferences all four arguments, so none may be null.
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

@EventObject(uuid = "8A8380814F07F854014F084FB9560003",
             id = "error30",
             isTransient = false,
             supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError30 extends AbstractJobEvent {

    public EventError30(final Job job, final Identifiable jobObject, final Identifiable sourceObject,
            final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // Both objects become related vids, so the event is tied to the source object as well as
        // the job object it concerns.
        setRelatedVids(InventoryTypeService.toVid(jobObject), InventoryTypeService.toVid(sourceObject));
        setL7Title("notification.error30.title", descriptor.getName(true), jobObject.getName());
        setL7Description("notification.error30.text", sourceObject.getName());
    }
}
