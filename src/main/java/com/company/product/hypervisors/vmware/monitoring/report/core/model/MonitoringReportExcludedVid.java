package com.company.product.hypervisors.vmware.monitoring.report.core.model;

public class MonitoringReportExcludedVid {
}
