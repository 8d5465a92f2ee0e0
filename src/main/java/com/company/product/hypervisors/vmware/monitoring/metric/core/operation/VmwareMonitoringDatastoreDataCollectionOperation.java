package com.company.product.hypervisors.vmware.monitoring.metric.core.operation;

public class VmwareMonitoringDatastoreDataCollectionOperation {
}
