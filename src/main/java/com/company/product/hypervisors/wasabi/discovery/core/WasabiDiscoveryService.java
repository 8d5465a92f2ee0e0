package com.company.product.hypervisors.wasabi.discovery.core;

public class WasabiDiscoveryService {
}
