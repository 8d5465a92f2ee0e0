/*
 * Describes who holds a lock, fixed when the owner is built: either a bare name, or the name, VID
 * and id taken from an inventory item. Instances come only from the two create factories, because
 * the constructor is private.
 */
package com.company.product.services.util.lock.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Who holds a lock: a plain name, or an inventory item such as a running job, known by its VID
 * and id as well.
 */
public class LockOwner {
    private final String name;
    private final String ownerVid;
    private final Long id;

    private LockOwner(String name, String ownerVid, Long id) {
        this.name = name;
        this.ownerVid = ownerVid;
        this.id = id;
    }

    public static LockOwner create(String name) {
        // Owners made from a name carry a null id as well as a null VID.
        return new LockOwner(name, null, null);
    }

    /**
     * The item's name, VID and id are read once, here. A null item gives an owner without name.
     */
    public static LockOwner create(Identifiable item) {
        return item == null ? new LockOwner(null, null, null)
                : new LockOwner(item.getName(), InventoryTypeService.toVid(item), item.getId());
    }

    public String getName() {
        return name;
    }

    /**
     * VID of the owning item, or null for an owner created from a name.
     */
    public String getOwnerVid() {
        return ownerVid;
    }

    public Long getId() {
        return id;
    }

    @Override
    public String toString() {
        // The id is left out of the text form, so two owners with the same name and VID print
        // alike.
        return "LockOwner{name='" + name + "', ownerVid='" + ownerVid + "'}";
    }
}
