/*
 * Builds a warning-or-error job event linked to the job object, whose description names the
 * descriptor's target object and the given dstVmName. All fields are set in the constructor, which
 * dereferences job, jobObject and descriptor without null checks.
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

@EventObject(uuid = "8A8380814F07F854014F084EB1E80002",
        id = "error29",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError29 extends AbstractJobEvent {

    public EventError29(final Job job, final Identifiable jobObject, final String dstVmName, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(jobObject));
        // The title asks the descriptor for the target object with flag false, while the
        // description asks with flag true, so the two texts may word the same target differently.
        setL7Title("notification.error29.title", descriptor.getName(true), jobObject.getName(), descriptor.getTargetObject(false));
        setL7Description("notification.error29.text", descriptor.getTargetObject(true), dstVmName);
    }
}
