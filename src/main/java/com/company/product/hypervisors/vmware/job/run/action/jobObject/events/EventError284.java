/*
 * Builds a persistent job event for error284 about one source VM, allowed at warning or error
 * severity. It ties the event to the job and the VM's inventory id first, then sets a title from
 * the descriptor name and VM name.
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

@EventObject(uuid = "1d043d002ae94df29474e0ea686b3234", id = "error284", isTransient = false, supportedSeverities = {
		PlatformEventConstants.SEVERITY.WARNING,
		PlatformEventConstants.SEVERITY.ERROR
})
public class EventError284 extends AbstractJobEvent {

    public EventError284(Job job, Identifiable sourceVm, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        setL7Title("notification.error284.title", descriptor.getName(true), sourceVm.getName());
        // The description key is passed with no arguments, so its text is the same for every job
        // and VM.
        setL7Description("notification.error284.text");
    }

}
