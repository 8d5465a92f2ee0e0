package com.company.product.api.hypervisors.s3compatible.discovery.dto;

public class CreateS3CompatibleDiscoveryItemRequestDto {
}
