/*
 * Non-transient job event for one source VM, allowing only WARNING and ERROR severities. The title
 * takes the VM name, cbtTitle and the descriptor's source object with false. The description takes
 * the descriptor's name with true, cbtTitle and the same source object. The event is linked to the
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

@EventObject(id = "error23", uuid = "8A8380814F07F854014F09AF04B90028", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError23 extends AbstractJobEvent
{
    // The cbtTitle and getSourceObject(false) values appear in both title and description, in the
    // same relative order.
    public EventError23(Job job, Identifiable sourceVm, String cbtTitle, JobTypeDescriptor descriptor){
        setL7Title("notification.error23.title",sourceVm.getName(),cbtTitle,descriptor.getSourceObject(false));
        setL7Description("notification.error23.text",descriptor.getName(true),cbtTitle, descriptor.getSourceObject(false));
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
