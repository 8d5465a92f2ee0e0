/*
 * Builds a non-transient job event about one VM. Its description points at either the source side
 * or the target side of the job, chosen by the isSource flag. Only the VM is recorded as a related
 * object.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "8A8380814F0CC378014F0CD160820005",
        id = "error130",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)

public class EventError130 extends AbstractJobEvent {

	public EventError130(final Job job, final Identifiable vm, final boolean isSource, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(vm));
        // The title always uses getSourceObject(false), whatever the value of isSource.
        setL7Title("notification.error130.title", descriptor.getName(true), vm.getName(), descriptor.getSourceObject(false));
        // For example, isSource true gives the VM name, getSourceObject(false) and
        // getSourceDisk(false). False gives the VM name, getTargetObject(false) and
        // getTargetDisk(false).
        setL7Description("notification.error130.text", vm.getName(),
                (isSource ? descriptor.getSourceObject(false) : descriptor.getTargetObject(false)),
                (isSource ? descriptor.getSourceDisk(false)  : descriptor.getTargetDisk(false)));
	}
}
