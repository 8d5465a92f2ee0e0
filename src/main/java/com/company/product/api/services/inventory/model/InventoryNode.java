package com.company.product.api.services.inventory.model;

import java.util.List;

/**
 * A node of the inventory tree shown to the user: an object of the product or of a hypervisor,
 * with the nodes under it.
 */
public interface InventoryNode {

    Long getIdentifier();

    String getVid();

    String getName();

    /**
     * The type name of the object, as used in its VID.
     */
    String getType();

    String getHvType();

    List<InventoryNode> getChildren();

    InventoryNode setChildren(List<InventoryNode> children);

    void addChild(InventoryNode child);
}
