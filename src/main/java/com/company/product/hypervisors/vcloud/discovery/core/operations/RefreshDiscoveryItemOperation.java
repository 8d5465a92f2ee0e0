package com.company.product.hypervisors.vcloud.discovery.core.operations;

public class RefreshDiscoveryItemOperation {
}
