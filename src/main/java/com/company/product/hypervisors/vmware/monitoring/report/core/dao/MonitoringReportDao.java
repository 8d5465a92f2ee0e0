package com.company.product.hypervisors.vmware.monitoring.report.core.dao;

public class MonitoringReportDao {
}
