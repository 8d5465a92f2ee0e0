package com.company.product.api.hypervisors.azure.discovery.dto;

public class AzureDiscoveryItemDto {
}
