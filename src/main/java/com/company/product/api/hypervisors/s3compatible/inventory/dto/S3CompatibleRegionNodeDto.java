package com.company.product.api.hypervisors.s3compatible.inventory.dto;

public class S3CompatibleRegionNodeDto {
}
