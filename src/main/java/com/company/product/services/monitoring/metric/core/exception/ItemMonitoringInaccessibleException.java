/*
 * Item exception with no reason text: it passes a null message up, leaving only the item and
 * rParam.
 */
package com.company.product.services.monitoring.metric.core.exception;

import com.company.product.services.monitoring.interfaces.ItemMonitorable;

public class ItemMonitoringInaccessibleException extends ItemMonitoringException {
	public ItemMonitoringInaccessibleException(ItemMonitorable itemMonitorable, Long rParam) {
		super(itemMonitorable, rParam, null);
	}
}
