/*
 * Builds the ict30 job event for a source item and, through ParameterAware, exposes two numbers
 * from it: the item's ID as the left parameter and its type UUID as the right. Both are captured
 * in the constructor before the job info, related VID and localized title are set. No method
 * changes them afterwards.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A9H9EA33A505A6F013A505A6F4F0000", id = "ict30", isTransient = false,
	supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
		PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class EventIct30 extends AbstractJobEvent implements ParameterAware {

	// Holds the item ID from sourceItem.getId(), returned by getLParam.
	private Long lParam;
	// Holds the type UUID taken from the item's TypeInfo, returned by getRParam.
	private Long rParam;

	public EventIct30(Job job, Identifiable sourceItem) {
		TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
		this.lParam = sourceItem.getId();
		this.rParam = sourceItemType.getTypeUuid();
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(sourceItem));
		setL7Title("notification.ict30.title", sourceItem.getName());
		// Only the title carries the item name, and the description key gets no arguments.
		setL7Description("notification.ict30.text");
	}

	@Override
	public Long getLParam() {
		return lParam;
	}

	@Override
	public Long getRParam() {
		return rParam;
	}
}
