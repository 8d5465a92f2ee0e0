package com.company.product.hypervisors.vcloud.discovery.core;

public class VcloudDiscoveryService {
}
