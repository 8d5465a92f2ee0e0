/*
 * Item exception whose reason string becomes the message, along with the item and its rParam.
 */
package com.company.product.services.monitoring.metric.core.exception;

import com.company.product.services.monitoring.interfaces.ItemMonitorable;

public class ItemMonitoringNotAvailableException extends ItemMonitoringException {

	public ItemMonitoringNotAvailableException(ItemMonitorable itemMonitorable, Long rParam, String reason) {
		super(itemMonitorable, rParam, reason);
	}
}
