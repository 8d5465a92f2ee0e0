/*
 * Non-transient job event for one source VM, allowing only WARNING and ERROR severities. The title
 * takes the VM name and the descriptor's snapshot value with false. The description takes
 * snapshotName, the descriptor's name with false and the same snapshot value. The event is linked
 * to the job id and the VM's vid.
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

@EventObject(id = "error20", uuid = "8A8380814F07F854014F09B0E2930029", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError20 extends AbstractJobEvent
{
    // Both descriptor lookups pass false here, so getName and getSnapshot are asked for the same
    // form in title and description.
    public EventError20(Job job, Identifiable sourceVm, String snapshotName, JobTypeDescriptor descriptor)
    {
        setL7Title("notification.error20.title", sourceVm.getName(), descriptor.getSnapshot(false));
        setL7Description("notification.error20.text", snapshotName, descriptor.getName(false), descriptor.getSnapshot(false));
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
