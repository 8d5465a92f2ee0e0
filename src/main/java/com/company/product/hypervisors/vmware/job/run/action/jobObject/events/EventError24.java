/*
 * Non-transient job event for one source VM, allowing only WARNING and ERROR severities. The title
 * takes the VM name and cbtTitle. The description takes the descriptor's name, requested with
 * true, followed by cbtTitle. The event is linked to the job id and the VM's vid.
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

@EventObject(id = "error24", uuid = "8A8380814F07F854014F09A39F430026", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError24 extends AbstractJobEvent
{
    // The descriptor is used only for the description, while the VM name appears only in the
    // title. None of the arguments may be null.
    public EventError24(Job job, Identifiable sourceVm, String cbtTitle, JobTypeDescriptor descriptor){
        setL7Title("notification.error24.title",sourceVm.getName(),cbtTitle);
        setL7Description("notification.error24.text",descriptor.getName(true),cbtTitle);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
