/*
 * Builds the error17 job event for one source VM, which is the only related vid. The title
 * arguments are the job type name, the VM name and the source-object label. The description adds
 * the descriptor's process and source-disk labels around the VM name.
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

@EventObject(uuid = "8A8380814F07F854014F07F854E10000",
        id = "error17",
        isTransient = false,
        supportedSeverities = {SEVERITY.WARNING, SEVERITY.ERROR})
public class EventError17 extends AbstractJobEvent {
    public EventError17(final Job job, final Identifiable sourceVm, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));

        setL7Title("notification.error17.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));
        // Arguments go in the order process, VM name, source object, source disk. Changing that
        // order changes which value the message key receives in each position.
        setL7Description("notification.error17.text", descriptor.getProcess(false), sourceVm.getName(), descriptor.getSourceObject(false),
                descriptor.getSourceDisk(false));
    }
}
