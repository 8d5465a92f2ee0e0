/*
 * Non-transient job event for one source VM, allowing only WARNING and ERROR severities. Its title
 * takes the descriptor's name, requested with true, and the VM name. The event is linked to the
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

@EventObject(id = "error124", uuid = "8A8380814F07F854014F099655710020", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError124 extends AbstractJobEvent
{
    // The description key is set with no arguments, so only the title carries values. The job,
    // sourceVm and descriptor must all be non-null.
    public EventError124(Job job, Identifiable sourceVm, JobTypeDescriptor descriptor){
        setL7Title("notification.error124.title",descriptor.getName(true),sourceVm.getName());
        setL7Description("notification.error124.text");
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
