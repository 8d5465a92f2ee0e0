/*
 * Declares the accessors a tree node exposes, plus child handling. setChildren returns the node so
 * calls chain, and ordering comes from the default compareTo.
 */
package com.company.product.api.services.inventory.model;

import java.util.Comparator;
import java.util.List;

/**
 * A node of the inventory tree shown to the user: an object of the product or of a hypervisor,
 * with the nodes under it. Nodes sort by name, ignoring case, nameless ones first.
 */
public interface InventoryNode extends Comparable<InventoryNode> {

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

    /**
     * Compares names only, ignoring case, so abc and ABC compare equal and a TreeSet keeps only
     * one of them. other must be non-null, because its name is read directly.
     */
    @Override
    default int compareTo(InventoryNode other) {
        return Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(getName(), other.getName());
    }
}
