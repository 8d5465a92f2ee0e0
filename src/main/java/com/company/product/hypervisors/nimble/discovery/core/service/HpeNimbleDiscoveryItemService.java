package com.company.product.hypervisors.nimble.discovery.core.service;

public class HpeNimbleDiscoveryItemService {
}
