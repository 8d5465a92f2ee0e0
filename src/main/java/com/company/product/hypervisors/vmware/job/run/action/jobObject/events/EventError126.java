/*
 * Non-transient job event for one source VM, allowing only WARNING and ERROR severities. The title
 * takes the descriptor's name with true, the VM name and the descriptor's source object with
 * false. The description takes cbtTitle and that same source object. The event is linked to the
 * job id and the VM's vid.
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

@EventObject(id = "error126", uuid = "8A8380814F07F854014F0971E146001A", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError126 extends AbstractJobEvent
{
    // The value of getSourceObject(false) fills both messages; it comes last in the title and
    // follows cbtTitle in the description.
    public EventError126(Job job, Identifiable sourceVm, String cbtTitle, JobTypeDescriptor descriptor){
        setL7Title("notification.error126.title",descriptor.getName(true),sourceVm.getName(),descriptor.getSourceObject(false));
        setL7Description("notification.error126.text",cbtTitle, descriptor.getSourceObject(false));
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
