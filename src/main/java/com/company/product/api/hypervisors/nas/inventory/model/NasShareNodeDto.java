/*
 * Inventory node of a file share, built by the Lombok all-args constructor from uuid, capacity and
 * lids in field order. Since no other constructor is declared, reordering or adding fields changes
 * how it must be called.
 */
package com.company.product.api.hypervisors.nas.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A file share in the inventory tree, with its size (KB) and the licensed units it counts as.
 */
@AllArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class NasShareNodeDto extends InventoryNodeImpl {
    private String uuid;
    private Long capacity;
    private Set<String> lids;
}
