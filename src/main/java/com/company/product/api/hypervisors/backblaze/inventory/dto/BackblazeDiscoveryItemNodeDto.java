package com.company.product.api.hypervisors.backblaze.inventory.dto;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;


/**
 * A Backblaze B2 account in the inventory tree.
 */
public class BackblazeDiscoveryItemNodeDto extends InventoryNodeImpl {
}
