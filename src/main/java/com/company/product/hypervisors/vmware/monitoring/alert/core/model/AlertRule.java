package com.company.product.hypervisors.vmware.monitoring.alert.core.model;

public class AlertRule {
}
