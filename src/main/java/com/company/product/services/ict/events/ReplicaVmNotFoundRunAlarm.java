/*
 * Emits a persistent job event when no replica virtual machine was found for a source item,
 * correlated by the replica's id and type UUID. The constructor links the event to the job and to
 * both the replica and source vids. It then builds a title from the descriptor and the source
 * name, and a description whose last argument depends on the job type.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * The Class ReplicaVmNotFoundRunAlarm will be emitted every time when no replica vm was found
 */
@EventObject(uuid = "8A9E9ED63A600413013A608979570003", id = "ict18", isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING })
public class ReplicaVmNotFoundRunAlarm extends AbstractJobEvent implements ParameterAware {

	/** the object id for resolving correlations */
	private Long objectId;

	/** the parameter containing the type info of this source object for resolving correlations */
	private Long rParam;

	/**
	 * default constructor of ict18
	 */
	public ReplicaVmNotFoundRunAlarm(Job job, VirtualMachine replicaVm, Identifiable sourceItem, JobTypeDescriptor descriptor) {
		// A replica object is still required here: its id, type info, vid and name are all read
		// even though the event reports it as not found.
		this.objectId = replicaVm.getId();
		TypeInfo typeInfo = InventoryTypeService.getTypeInfo(replicaVm);
		this.rParam = typeInfo.getTypeUuid();
		this.setJobInfo(EventJobInfo.create(job.getId()));

		this.setRelatedVids(InventoryTypeService.toVid(replicaVm), InventoryTypeService.toVid(sourceItem));

		// For a FLASH_BOOT job the trailing description argument is an empty string. For any other
		// job type it is the localized notification.ict18.text.1 sentence built with
		// descriptor.getName(false). This string is already resolved, so it is passed as a plain
		// argument into the ict18 description.
		String description = job.getType().equals(Job.TYPE.FLASH_BOOT) ? "" : Lang.get("notification.ict18.text.1", descriptor.getName(false));
		this.setL7Title("notification.ict18.title", descriptor.getName(true), sourceItem.getName(), descriptor.getSourceObject(false));
		this.setL7Description("notification.ict18.text", replicaVm.getName(), descriptor.getTargetObject(false), description);
	}

	/**
	 * @see com.company.product.services.event.core.interfaces.ParameterAware#getLParam()
	 */
	@Override
	public Long getLParam() {
		return this.objectId;
	}

	/**
	 * @see com.company.product.services.event.core.interfaces.ParameterAware#getRParam()
	 */
	@Override
	public Long getRParam() {
		return this.rParam;
	}
}
