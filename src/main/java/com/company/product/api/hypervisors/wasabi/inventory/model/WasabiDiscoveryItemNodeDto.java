package com.company.product.api.hypervisors.wasabi.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

/**
 * A Wasabi account in the inventory tree.
 */
public class WasabiDiscoveryItemNodeDto extends InventoryNodeImpl {
}
