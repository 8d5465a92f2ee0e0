package com.company.product.hypervisors.azure.discovery.core.util;

public class AzureBlobUtils {
}
