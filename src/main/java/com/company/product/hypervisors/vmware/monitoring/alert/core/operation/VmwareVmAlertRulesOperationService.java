package com.company.product.hypervisors.vmware.monitoring.alert.core.operation;

public class VmwareVmAlertRulesOperationService {
}
