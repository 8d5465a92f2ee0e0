/*
 * Emits the error21 job event for one source VM. It sets the job id as job info, the VM's vid as
 * the only related vid, a title of job type name and VM name, and a description of VM name plus
 * the descriptor's target-object label.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F07F854014F08663B8D0009",
        id = "error21",
        isTransient = false,
        supportedSeverities = {SEVERITY.WARNING, SEVERITY.ERROR})
public class EventError21 extends AbstractJobEvent {
    public EventError21(final Job job, final Identifiable sourceVm, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));

        setL7Title("notification.error21.title", descriptor.getName(true), sourceVm.getName());
        // The target-object label comes from descriptor, not from a parameter, so this event links
        // no target inventory object as a related vid.
        setL7Description("notification.error21.text", sourceVm.getName(), descriptor.getTargetObject(false));
    }
}
