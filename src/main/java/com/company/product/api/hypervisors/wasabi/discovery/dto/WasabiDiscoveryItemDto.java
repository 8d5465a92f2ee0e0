package com.company.product.api.hypervisors.wasabi.discovery.dto;

public class WasabiDiscoveryItemDto {
}
