/*
 * Builds a non-transient job event for a source VM and a second object, di, using the same
 * decision as EventError132. If sourceVm is a VirtualMachine that MultiTenantUtils reports as
 * assigned, the description uses "notification.mt908.text". Otherwise it uses
 * "notification.error134.text", and the title key stays fixed.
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
        uuid = "2C90509E56262A7C0156262A7CAE0000",
        id = "error134",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)

public class EventError134 extends AbstractJobEvent {

	public EventError134(final Job job, final Identifiable sourceVm, final Identifiable di, final JobTypeDescriptor descriptor) {
        // The instanceof check guards the cast. Other Identifiable types give false without
        // calling MultiTenantUtils.
        final boolean isAssignItem = sourceVm instanceof VirtualMachine
                && MultiTenantUtils.isAssignedVirtualMachine((VirtualMachine)sourceVm);
        final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(di);
        // hostType names di's inventory type, taken from the di instance.
        final String hostType = typeInfo.getDisplayName();

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(di));
        setL7Title("notification.error134.title", descriptor.getName(true), sourceVm.getName());
        // Either key is filled with di's vid, di's name and hostType, in that order.
        setL7Description(isAssignItem ? "notification.mt908.text" : "notification.error134.text", InventoryTypeService.toVid(di), di.getName(), hostType);
	}
}
