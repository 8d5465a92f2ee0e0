/*
 * Non-transient job event for one source VM, allowing only WARNING and ERROR severities. Its title
 * takes the descriptor's name with true and the VM name. Its description key is set with no
 * arguments. The event is linked to the job id and the VM's vid.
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

@EventObject(id = "error227", uuid = "50F837A3382544E1835828187E3E8F8B", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError227 extends AbstractJobEvent
{
    // The job id and related vid are set before the messages. The job, sourceVm and descriptor
    // must all be non-null.
    public EventError227(Job job, Identifiable sourceVm, JobTypeDescriptor descriptor){
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        setL7Title("notification.error227.title",descriptor.getName(true),sourceVm.getName());
        setL7Description("notification.error227.text");
    }
}
