/*
 * Builds a non-transient job event that links a source VM to a host. The description key depends
 * on whether the VM is an assigned VirtualMachine. Both the VM and the host are recorded as
 * related objects.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "8A8380814F172744014F172F970D0002",
        id = "error14",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)

public class EventError14 extends AbstractJobEvent {

	public EventError14(final Job job, final Identifiable sourceVm, final Identifiable host, final JobTypeDescriptor descriptor) {
        // Only a VirtualMachine is cast and checked with MultiTenantUtils; any other sourceVm
        // makes the flag false.
        final boolean isAssignedItem = sourceVm instanceof VirtualMachine
                && MultiTenantUtils.isAssignedVirtualMachine((VirtualMachine)sourceVm);

		setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm),InventoryTypeService.toVid(host));
        setL7Title("notification.error14.title",
                descriptor.getName(true),
                sourceVm.getName());
        // Either key, "notification.mt903.text" or "notification.error14.text", receives two host
        // values. The first is the name of the host argument, and the second is the descriptor's
        // getHost(false).
        setL7Description(isAssignedItem ? "notification.mt903.text" : "notification.error14.text", host.getName(), descriptor.getHost(false));
	}
}
