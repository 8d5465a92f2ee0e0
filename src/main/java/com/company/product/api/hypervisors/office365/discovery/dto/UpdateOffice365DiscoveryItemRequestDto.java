package com.company.product.api.hypervisors.office365.discovery.dto;

public class UpdateOffice365DiscoveryItemRequestDto {
}
