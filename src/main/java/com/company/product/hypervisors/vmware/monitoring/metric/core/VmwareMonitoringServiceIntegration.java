package com.company.product.hypervisors.vmware.monitoring.metric.core;

public class VmwareMonitoringServiceIntegration {
}
