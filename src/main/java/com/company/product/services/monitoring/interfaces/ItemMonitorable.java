package com.company.product.services.monitoring.interfaces;

import com.company.product.services.core.model.Identifiable;

/**
 * An inventory item whose metrics are collected by the monitoring (a host, datastore or virtual
 * machine).
 */
public interface ItemMonitorable extends Identifiable {
}
