/*
 * Inventory node of a bucket; hasTransporter is a primitive, so it reads false until it is set.
 */
package com.company.product.api.hypervisors.backblaze.inventory.dto;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A bucket of a Backblaze B2 account in the inventory tree.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BucketNodeDto extends InventoryNodeImpl {
    private boolean hasTransporter;
}
