/*
 * Builds a warning-or-error job event linked to the job object. The title names the job type and
 * job object, and the description names the given restore point. The constructor sets everything
 * and needs non-null job, job object and descriptor; restorePointName is inserted as given.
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

@EventObject(uuid = "8A8380814F07F854014F0852E9220004",
        id = "error35",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError35 extends AbstractJobEvent {

    public EventError35(final Job job, final Identifiable jobObject, final String restorePointName, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(jobObject));
        setL7Title("notification.error35.title", descriptor.getName(true), jobObject.getName());
        // The description has a single placeholder, filled by restorePointName.
        setL7Description("notification.error35.text", restorePointName);
    }
}
