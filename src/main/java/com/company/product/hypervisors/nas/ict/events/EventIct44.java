/*
 * Builds an ICT job event for one source item. The constructor takes the item's id and type uuid
 * as the two parameters, links the event to the job and to the item's vid, and fills in the
 * localized title and text.
 */
package com.company.product.hypervisors.nas.ict.events;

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
 * Job event raised by the ICT check for a source item; the title names the job type and the source item, the
 * description names the folder.
 * 
 */
@EventObject(uuid = "8A83808153C63B8C0153C63B8C270010", id = "ict44", isTransient = false, unique = true, supportedSeverities = {
		PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
		PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING })

public class EventIct44 extends AbstractJobEvent implements ParameterAware {

	// Id of the source item.
	private Long lParam;
	// Type uuid of the source item, taken from its inventory type info.
	private Long rParam;

	// job, sourceItem and descriptor are all dereferenced, so none of them may be null.
	public EventIct44(Job job, Identifiable sourceItem, String folder, JobTypeDescriptor descriptor) {
		TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
		this.lParam = sourceItem.getId();
		this.rParam = sourceItemType.getTypeUuid();
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(sourceItem));
		// The title gets the descriptor name, fetched with true, followed by the item name; the
		// text gets only the folder.
		setL7Title("notification.ict44.title",descriptor.getName(true), sourceItem.getName());
		setL7Description("notification.ict44.text", folder);
	}

	/**
	 * @return the lParam
	 */
	public Long getLParam() {
		return lParam;
	}

	/**
	 * @return the rParam
	 */
	public Long getRParam() {
		return rParam;
	}

}
