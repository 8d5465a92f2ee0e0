/*
 * Adds a single flag to the inherited tree node. Because it is a primitive boolean, it defaults to
 * false and its getter is isHasTransporter.
 */
package com.company.product.api.hypervisors.s3compatible.inventory.dto;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A bucket of an S3-compatible account in the inventory tree.
 */
@Getter
@Setter
@Accessors(chain = true)
public class S3CompatibleBucketNodeDto extends InventoryNodeImpl {
    private boolean hasTransporter;
}
