/*
 * Builds a persistent job event for error34 about a snapshot of a source VM, allowed at warning or
 * error severity. It ties the event to the job and to the VM's inventory id.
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

@EventObject(uuid = "8A8380814F07F854014F09B28F2B002A", id = "error34", isTransient = false, supportedSeverities = {
		PlatformEventConstants.SEVERITY.WARNING,
		PlatformEventConstants.SEVERITY.ERROR
})
public class EventError34 extends AbstractJobEvent {

    public EventError34(Job job, Identifiable sourceVm, String snapshotName, JobTypeDescriptor descriptor) {
        setL7Title("notification.error34.title", sourceVm.getName(), descriptor.getSnapshot(false));
        // The text takes the caller's snapshot name followed by the descriptor's name and snapshot
        // terms, both with the false flag. The title only repeats the VM name and the snapshot
        // term.
        setL7Description("notification.error34.text", snapshotName, descriptor.getName(false), descriptor.getSnapshot(false));
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }

}
