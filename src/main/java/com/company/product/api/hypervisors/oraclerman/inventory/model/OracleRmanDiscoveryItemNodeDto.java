/*
 * Gives the Oracle database host an inventory node whose identifier and name are set at
 * construction through the inherited setters.
 */
package com.company.product.api.hypervisors.oraclerman.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An Oracle database host in the inventory tree.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OracleRmanDiscoveryItemNodeDto extends InventoryNodeImpl {

    /**
     * This is the only constructor, so no instance can be built without both values being passed
     * in.
     */
    public OracleRmanDiscoveryItemNodeDto(Long identifier, String name) {
        setIdentifier(identifier);
        setName(name);
    }
}
