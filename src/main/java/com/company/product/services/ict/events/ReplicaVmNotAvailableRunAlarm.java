/*
 * Emits a persistent job event when a replica virtual machine is not available, correlated by the
 * replica's id and type UUID rather than by the source item. The job type descriptor supplies the
 * wording. Its getName(true) value and source-object label go into the title, and its
 * target-object label goes into the description. The replica's own condition, rendered as text,
 * closes the description.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * The Class ReplicaVmNotAvailableRunAlarm will be emitted every time a replica vm is not available
 */
@EventObject(uuid = "8A9E9ED63A600413013A608CEA740005", id = "ict20", isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING })
public class ReplicaVmNotAvailableRunAlarm extends AbstractJobEvent implements ParameterAware {

	/** the object id for resolving correlations */
	private Long objectId;

	/** the parameter containing the type info of this source object for resolving correlations */
	private Long rParam;

	/**
	 * standard constructor with default values
	 */
	public ReplicaVmNotAvailableRunAlarm(Job job, VirtualMachine replicaVm, Identifiable sourceItem, JobTypeDescriptor descriptor) {
		// Type info is looked up with getTypeInfo on the VirtualMachine, unlike the
		// getTypeInfoFromInstance calls used for plain Identifiable items.
		TypeInfo typeInfo = InventoryTypeService.getTypeInfo(replicaVm);
		this.objectId = replicaVm.getId();
		this.rParam = typeInfo.getTypeUuid();
		this.setJobInfo(EventJobInfo.create(job.getId()));

		// Both the replica and its source item are related, replica first.
		this.setRelatedVids(InventoryTypeService.toVid(replicaVm), InventoryTypeService.toVid(sourceItem));
		// The condition is read from the replica itself instead of being passed in by the caller.
		String conditionString = EventRenderingUtils.getConditionTitle(replicaVm.getCondition());
		this.setL7Title("notification.ict20.title", descriptor.getName(true), sourceItem.getName(), descriptor.getSourceObject(false));
		this.setL7Description("notification.ict20.text", replicaVm.getName(), descriptor.getTargetObject(false), conditionString);
	}

	// Returns the replica's id, not the source item's id.
	@Override
	public Long getLParam() {
		return this.objectId;
	}

	@Override
	public Long getRParam() {
		return this.rParam;
	}

}
