/*
 * Non-transient job event for one source VM, allowing only WARNING and ERROR severities and also
 * marked critical. Its title takes the descriptor's name with true and the VM name. Its
 * description key has no arguments. The event is linked to the job id and the VM's vid.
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

@EventObject(id = "error233", uuid = "8A8380814F57F854014F09929B71231F", isTransient = false, isCritical = true, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError233 extends AbstractJobEvent
{
    // The job, sourceVm and descriptor are each dereferenced here, so passing null for any of them
    // throws.
    public EventError233(Job job, Identifiable sourceVm, JobTypeDescriptor descriptor){
        setL7Title("notification.error233.title", descriptor.getName(true), sourceVm.getName());
        setL7Description("notification.error233.text");
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
