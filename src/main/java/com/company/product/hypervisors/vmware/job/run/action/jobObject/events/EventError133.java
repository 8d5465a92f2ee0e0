/*
 * Non-transient job event for one source VM, allowing only WARNING and ERROR severities. The title
 * takes the descriptor's name with true and the VM name. The description repeats that descriptor
 * name, followed by cbtTitle. The event is linked to the job id and the VM's vid.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(id = "error133", uuid = "8A8380814F0CC378014F0CC4EE140001", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError133 extends AbstractJobEvent
{
    // The job id and related vid are set before the two messages here, and any null argument
    // throws on its first dereference.
    public EventError133(Job job, Identifiable sourceVm, String cbtTitle, JobTypeDescriptor descriptor)
    {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        setL7Title("notification.error133.title", descriptor.getName(true), sourceVm.getName());
        setL7Description("notification.error133.text", descriptor.getName(true), cbtTitle);
    }
}
