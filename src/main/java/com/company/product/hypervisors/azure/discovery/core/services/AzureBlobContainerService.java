package com.company.product.hypervisors.azure.discovery.core.services;

public class AzureBlobContainerService {
}
