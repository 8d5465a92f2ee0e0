/*
 * Service exception tied to one monitored item and an rParam value, both kept for callers to read
 * back.
 */
package com.company.product.services.monitoring.metric.core.exception;

import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.monitoring.interfaces.ItemMonitorable;

public class ItemMonitoringException extends GenericServiceException {

	private ItemMonitorable itemMonitorable;
	private Long rParam;

	/**
	 * Calls the parent's no-arg constructor, so the exception has no message.
	 */
	public ItemMonitoringException(ItemMonitorable itemMonitorable, Long rParam) {
		this.itemMonitorable = itemMonitorable;
		this.rParam = rParam;
	}

	/**
	 * Passes reason up as the message, and reason may be null.
	 */
	public ItemMonitoringException(ItemMonitorable itemMonitorable, Long rParam, String reason) {
		super(reason);
		this.itemMonitorable = itemMonitorable;
		this.rParam = rParam;
	}

	public ItemMonitorable getItemMonitorable() {
		return itemMonitorable;
	}

	public Long getrParam() {
		return rParam;
	}
}
