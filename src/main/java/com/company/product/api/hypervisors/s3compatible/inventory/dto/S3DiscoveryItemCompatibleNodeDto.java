package com.company.product.api.hypervisors.s3compatible.inventory.dto;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;


/**
 * An S3-compatible account in the inventory tree.
 */
public class S3DiscoveryItemCompatibleNodeDto extends InventoryNodeImpl {
}
