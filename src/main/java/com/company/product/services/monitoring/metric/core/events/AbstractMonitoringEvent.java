/*
 * Base event for a monitored item, exposing two numeric parameters and related vids. The item
 * constructor copies the item's id into lParam, the caller's rParam into rParam, and the single
 * vid from InventoryTypeService.toVid into relatedVids.
 */
package com.company.product.services.monitoring.metric.core.events;

import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.interfaces.ItemMonitorable;

public class AbstractMonitoringEvent extends AbstractEvent implements ParameterAware, RelatedEntityAware {

	private String[] relatedVids;

	protected Long lParam;
	protected Long rParam;

	public AbstractMonitoringEvent(ItemMonitorable itemMonitorable, long rParam) {
		this.lParam = itemMonitorable.getId();
		this.rParam = rParam;
		setRelatedVids(InventoryTypeService.toVid(itemMonitorable));
	}

	/**
	 * Leaves lParam, rParam and relatedVids null, so subclasses built this way carry no item data.
	 */
	public AbstractMonitoringEvent() {
	}

	@Override
	public Long getLParam() {
		return lParam;
	}

	@Override
	public Long getRParam() {
		return rParam;
	}

	@Override
	public String[] getRelatedVids() {
		return relatedVids;
	}

	@Override
	public void setRelatedVids(String... vidArray) {
		// Keeps the varargs array itself, so a caller-supplied array is shared with
		// getRelatedVids.
		relatedVids = vidArray;
	}

}
