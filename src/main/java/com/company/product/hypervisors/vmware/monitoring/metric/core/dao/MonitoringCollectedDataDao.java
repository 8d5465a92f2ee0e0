package com.company.product.hypervisors.vmware.monitoring.metric.core.dao;

public class MonitoringCollectedDataDao {
}
