/*
 * Builds a warning-or-error job event linked to the job object, with a title from the descriptor
 * and job object name and a description that names a host. The constructor does all the work and
 * dereferences every argument.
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

@EventObject(uuid = "8A3D316D78273C7E0178273CCC0F0001",
        id = "error336",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError336 extends AbstractJobEvent {

    public EventError336(final Job job, final Identifiable jobObject, final Identifiable host,
            final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // Only the job object becomes a related vid; host contributes nothing but its name to the
        // description.
        setRelatedVids(InventoryTypeService.toVid(jobObject));
        setL7Title("notification.error336.title", descriptor.getName(true), jobObject.getName(),
                descriptor.getSourceObject(false));
        setL7Description("notification.error336.text", host.getName());
    }
}
