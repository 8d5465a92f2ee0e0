package com.company.product.api.hypervisors.azure.inventory.model;

public class AzureBlobContainerNodeDto {
}
