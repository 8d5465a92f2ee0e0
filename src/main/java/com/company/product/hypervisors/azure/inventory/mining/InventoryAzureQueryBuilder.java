package com.company.product.hypervisors.azure.inventory.mining;

public class InventoryAzureQueryBuilder {
}
