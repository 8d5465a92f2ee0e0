/*
 * Non-transient job event for one source VM, allowing only WARNING and ERROR severities. The title
 * carries just the VM name, while the description carries just the descriptor's name requested
 * with true. The event is linked to the job id and the VM's vid.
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

@EventObject(id = "error129", uuid = "8A8380814F07F854014F0924501E0019", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError129 extends AbstractJobEvent
{
    // The job, sourceVm and descriptor are each dereferenced, so none may be null.
    public EventError129(Job job, Identifiable sourceVm, JobTypeDescriptor descriptor){
        setL7Title("notification.error129.title",sourceVm.getName());
        setL7Description("notification.error129.text",descriptor.getName(true));
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
