package com.company.product.api.hypervisors.wasabi.discovery;

public interface WasabiDiscovery {
}
