package com.company.product.api.hypervisors.nas.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A NAS discovery item in the inventory tree.
 */
@Getter
@Setter
@Accessors(chain = true)
public class NasDiscoveryItemNodeDto extends InventoryNodeImpl {
}
