/*
 * Builds a warning-or-error job event linked to the job object. Its title names the job type and
 * job object, and its description combines the caller's cgName with the descriptor name.
 * Everything is set in the constructor, which needs non-null job, job object and descriptor.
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

@EventObject(uuid = "8A8380814F07F854014F0867DF3A000A",
        id = "error31",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError31 extends AbstractJobEvent {

    public EventError31(final Job job, final Identifiable jobObject, final String cgName,
            final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(jobObject));
        setL7Title("notification.error31.title", descriptor.getName(true), jobObject.getName());
        // The descriptor name is requested here with flag false, while the title uses flag true
        // for the same name.
        setL7Description("notification.error31.text", cgName, descriptor.getName(false));
    }
}
