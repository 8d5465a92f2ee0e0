/*
 * Builds a non-transient job event that links a source VM to a second object, di. The description
 * key depends on the source VM: an assigned VirtualMachine gets "notification.mt905.text", and
 * anything else gets "notification.error132.text". Both keys receive the same arguments, and the
 * title does not change.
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
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "2C90943453F57D950153F57D954B0000",
        id = "error132",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)

public class EventError132 extends AbstractJobEvent {

	public EventError132(final Job job, final Identifiable sourceVm, final Identifiable di, final JobTypeDescriptor descriptor) {
        // A sourceVm that is not a VirtualMachine is never cast and counts as not assigned.
        final boolean isAssignItem = sourceVm instanceof VirtualMachine
                && MultiTenantUtils.isAssignedVirtualMachine((VirtualMachine)sourceVm);
        final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(di);
        // The type display name comes from di, not from sourceVm, so it describes the second
        // object.
        final String hostType = typeInfo.getDisplayName();

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(di));
        setL7Title("notification.error132.title", descriptor.getName(true), sourceVm.getName());
        // Either key is filled with di's vid, di's name and hostType, in that order.
        setL7Description(isAssignItem ? "notification.mt905.text" : "notification.error132.text", InventoryTypeService.toVid(di), di.getName(), hostType);
	}
}
