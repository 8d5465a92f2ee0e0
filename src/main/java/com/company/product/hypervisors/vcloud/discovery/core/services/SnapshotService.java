package com.company.product.hypervisors.vcloud.discovery.core.services;

public class SnapshotService {
}
