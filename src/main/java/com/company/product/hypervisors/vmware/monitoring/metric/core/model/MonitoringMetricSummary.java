package com.company.product.hypervisors.vmware.monitoring.metric.core.model;

public class MonitoringMetricSummary {
}
