package com.company.product.api.hypervisors.backblaze.inventory.dto;

public class BackblazeDiscoveryItemNodeDto {
}
