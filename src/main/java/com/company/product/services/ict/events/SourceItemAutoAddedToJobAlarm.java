/*
 * Records, as a persistent job event, that a source item was added to a job automatically, keyed
 * for correlation by the item's id and type UUID. The constructor fills the correlation fields and
 * links the job by id and the item by vid. It then sets the title and description from the item's
 * name and the descriptor's source-object label.
 */
package com.company.product.services.ict.events;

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

/**
 * indicates that a source item was automatically added to the job
 */
@EventObject(uuid = "8A9E9ED63A645DC9013A6600A72C0002", id = "ict4", isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING })
public class SourceItemAutoAddedToJobAlarm extends AbstractJobEvent implements ParameterAware {

	/** the object id for resolving correlations */
	private Long objectId;

	/** the parameter containing the type info of this source object for resolving correlations */
	private Long rParam;

	/**
	 * standard constructor with default values
	 */
	public SourceItemAutoAddedToJobAlarm(Job job, Identifiable sourceItem, JobTypeDescriptor describe) {
		// Only the type UUID is kept from this lookup; the display name is not used.
		TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
		this.objectId = sourceItem.getId();
		this.rParam = sourceItemType.getTypeUuid();
		this.setJobInfo(EventJobInfo.create(job.getId()));
		this.setRelatedVids(InventoryTypeService.toVid(sourceItem));

		// Title and description receive the same two arguments in the same order; only the message
		// keys differ.
		this.setL7Title("notification.ict4.title", sourceItem.getName(), describe.getSourceObject(false));
		this.setL7Description("notification.ict4.text", sourceItem.getName(), describe.getSourceObject(false));
	}

	// Together with getRParam, this gives the id and type UUID pair that the ParameterAware
	// interface exposes.
	@Override
	public Long getLParam() {
		return this.objectId;
	}

	@Override
	public Long getRParam() {
		return this.rParam;
	}

}
