package com.company.product.hypervisors.vmware.monitoring.report.core;

public class VmwareMonitoringReportServiceIntegration {
}
