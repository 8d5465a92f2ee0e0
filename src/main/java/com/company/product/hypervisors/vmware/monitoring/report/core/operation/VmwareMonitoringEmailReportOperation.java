package com.company.product.hypervisors.vmware.monitoring.report.core.operation;

public class VmwareMonitoringEmailReportOperation {
}
