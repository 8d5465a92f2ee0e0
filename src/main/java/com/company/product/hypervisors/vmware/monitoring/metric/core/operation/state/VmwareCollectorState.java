package com.company.product.hypervisors.vmware.monitoring.metric.core.operation.state;

public class VmwareCollectorState {
}
