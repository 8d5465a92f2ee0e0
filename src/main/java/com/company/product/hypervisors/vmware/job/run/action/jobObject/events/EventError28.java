/*
 * Builds a persistent, critical job event for error28 about one source VM, allowed at warning or
 * error severity. The constructor fills a localized title and text from message keys, ties the
 * event to the job by its id and relates it to the VM through the VM's inventory id.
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

@EventObject(uuid = "8A8380814F07F854014F09929B71001F", id = "error28", isTransient = false, isCritical = true, supportedSeverities = {
		PlatformEventConstants.SEVERITY.WARNING,
		PlatformEventConstants.SEVERITY.ERROR
})
public class EventError28 extends AbstractJobEvent {

    public EventError28(Job job, Identifiable sourceVm, JobTypeDescriptor descriptor) {
        // The title gets the descriptor name with the true flag and the VM name as arguments. The
        // text gets only the descriptor's storage term, with the false flag.
        setL7Title("notification.error28.title", descriptor.getName(true), sourceVm.getName());
        setL7Description("notification.error28.text", descriptor.getStorage(false));
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }

}
