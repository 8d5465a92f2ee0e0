/*
 * Inventory node of the folder holding the file shares.
 */
package com.company.product.api.hypervisors.nas.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The folder of the file shares in the inventory tree.
 */
@Getter
@Setter
@Accessors(chain = true)
public class NasGroupNodeDto extends InventoryNodeImpl {

    /**
     * Its only constructor, so every group node gets an identifier and a name at creation; the
     * Lombok setters can still change them.
     */
    public NasGroupNodeDto(Long identifier, String name) {
        setIdentifier(identifier);
        setName(name);
    }
}
