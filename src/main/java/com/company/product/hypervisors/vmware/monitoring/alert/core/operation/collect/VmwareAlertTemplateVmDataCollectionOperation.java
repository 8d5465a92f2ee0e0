package com.company.product.hypervisors.vmware.monitoring.alert.core.operation.collect;

public class VmwareAlertTemplateVmDataCollectionOperation {
}
