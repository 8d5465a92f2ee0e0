/*
 * Defines the per-item collection step that each due tick calls. It receives the state left by the
 * previous call and returns the state to hand to the next one.
 */
package com.company.product.services.monitoring.metric.core.operation.integration;

import com.company.product.services.core.annotations.N;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.monitoring.metric.core.MonitoringServiceException;
import com.company.product.services.monitoring.metric.core.operation.state.MonitoringCollectorState;

import org.joda.time.DateTime;

public interface MonitoringDataCollectOperationIntegration {
    /**
     * collectorContext is null on the first call for an item. operationRate is the context's
     * current frequency in seconds.
     */
    MonitoringCollectorState collect(DiscoveryItem discoveryItem, @N MonitoringCollectorState collectorContext, int operationRate, DateTime startTime) throws MonitoringServiceException;
}
