/*
 * Builds a warning-or-error job event linked to the job object, with texts built only from the
 * descriptor's wordings and the job object name. It has the same inputs and steps as the other
 * process, object and disk events, but uses the error325 keys and its own uuid and id.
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

@EventObject(uuid = "8A8380814F07F854014F07F854E11231",
        id = "error325",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError325 extends AbstractJobEvent {

    public EventError325(final Job job, final Identifiable jobObject, final JobTypeDescriptor descriptor) {

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(jobObject));
        setL7Title("notification.error325.title", descriptor.getName(true),
                jobObject.getName(), descriptor.getSourceObject(false));

        // These three lookups must stay in the order the error325 text expects: process, then job
        // object name, then source object, then source disk.
        final String process = descriptor.getProcess(false);
        final String vmObject = descriptor.getSourceObject(false);
        final String diskObject = descriptor.getSourceDisk(false);
        setL7Description("notification.error325.text", process, jobObject.getName(), vmObject, diskObject);
    }
}
