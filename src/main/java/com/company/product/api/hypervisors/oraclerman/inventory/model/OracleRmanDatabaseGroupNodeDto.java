/*
 * Gives the Oracle database group an inventory node whose identifier and name are set at
 * construction.
 */
package com.company.product.api.hypervisors.oraclerman.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The folder of the Oracle databases in the inventory tree.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OracleRmanDatabaseGroupNodeDto extends InventoryNodeImpl {

    /**
     * Declaring this constructor removes the implicit no-argument one, so every instance starts
     * with both values set through the inherited setters.
     */
    public OracleRmanDatabaseGroupNodeDto(Long identifier, String name) {
        setIdentifier(identifier);
        setName(name);
    }
}
