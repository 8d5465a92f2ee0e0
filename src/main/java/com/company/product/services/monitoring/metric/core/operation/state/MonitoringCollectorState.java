/*
 * Per-item collector state carried between runs. close releases it on stop.
 */
package com.company.product.services.monitoring.metric.core.operation.state;

public interface MonitoringCollectorState extends AutoCloseable {
}
