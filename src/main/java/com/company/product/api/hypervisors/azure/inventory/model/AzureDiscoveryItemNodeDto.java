package com.company.product.api.hypervisors.azure.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

/**
 * An Azure storage account in the inventory tree.
 */
public class AzureDiscoveryItemNodeDto extends InventoryNodeImpl {
}
