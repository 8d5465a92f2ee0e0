/*
 * Lombok getters supply the InventoryNode accessors, and chained setters return this node, which
 * lets the generated setChildren meet the interface's InventoryNode return type. Inherited setters
 * return InventoryNodeImpl, so subclass setters go first in a chain.
 */
package com.company.product.api.services.inventory.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node with the attributes every object has. A node made with the default constructor
 * and no identifier stands for the root of a collected tree.
 */
@Getter
@Setter
@Accessors(chain = true)
public class InventoryNodeImpl implements InventoryNode {
    private Long identifier;
    private String vid;
    private String name;
    private String type;
    private String subType;
    private String hvType;
    private String description;
    private boolean accessible;
    private boolean disabled;
    private boolean replicable;
    private Long flags;
    private List<InventoryNode> children;

    /**
     * Creates the child list on first use, so getChildren stays null until a child is added or
     * setChildren runs. A list passed to setChildren must accept add.
     */
    @Override
    public void addChild(InventoryNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
}
