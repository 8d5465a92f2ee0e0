/*
 * Builds the ict61 job event for a VM and, via ParameterAware, exposes the VM's ID as the left
 * parameter and its type UUID as the right. The ID is stored first, then the job info, related VID
 * and localized texts are set, and the type UUID is looked up last. Both values are fixed once the
 * constructor returns.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A9E9EF4471FAD5502341471FAD55D90", id = "ict61", isTransient = false,
	supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
		PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class EventIct61 extends AbstractJobEvent implements ParameterAware {

	// Holds the VM ID returned by getLParam, in the same role as lParam in the ict30 event.
	private Long objectId;
	private Long rParam;

	public EventIct61(Job job, Identifiable vm, JobTypeDescriptor descriptor) {
		this.objectId = vm.getId();
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(vm));
		setL7Title("notification.ict61.title", descriptor.getName(true), vm.getName());
		// The description uses the descriptor's snapshot text, not its name, alongside the VM
		// name.
		setL7Description("notification.ict61.text", descriptor.getSnapshot(false), vm.getName());
		// If getTypeInfoFromInstance throws here, the event is never constructed, even though the
		// texts above were already set.
		TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(vm);
		this.rParam = typeInfo.getTypeUuid();
	}

	@Override
	public Long getLParam() {
		return objectId;
	}

	@Override
	public Long getRParam() {
		return rParam;
	}
}
