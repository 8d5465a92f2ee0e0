/*
 * Raises the error188 job event for one source VM, linked as the only related vid. The title names
 * the job type, the VM and the descriptor's source object. The description passes the process
 * label, the VM name and the source object, with no reason or disk argument.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F02783E014F02783EEA0001",
             id = "error188",
             isTransient = false,
             supportedSeverities = {SEVERITY.WARNING, SEVERITY.ERROR})
public class EventError188 extends AbstractJobEvent {
    // Each parameter is dereferenced, so none may be null. job contributes only its id.
    public EventError188(final Job job, final Identifiable sourceVm, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));

        setL7Title("notification.error188.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));

        setL7Description("notification.error188.text", descriptor.getProcess(false), sourceVm.getName(), descriptor.getSourceObject(false));
    }
}
