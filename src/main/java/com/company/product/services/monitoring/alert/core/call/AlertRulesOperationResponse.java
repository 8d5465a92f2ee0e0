/*
 * Marker interface that declares no methods, so any class can implement it.
 */
package com.company.product.services.monitoring.alert.core.call;

public interface AlertRulesOperationResponse {
}
