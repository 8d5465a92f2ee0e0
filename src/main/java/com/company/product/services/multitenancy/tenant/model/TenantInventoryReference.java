/*
 * Stores the inventory assignment of one tenant as a single row. It holds two JSON strings mapped
 * through the EncryptedString type plus added and updated times. Tenant holds it lazily with
 * orphan removal, so clearing that link deletes this row. The class never moves data from the
 * temporary list to the assigned one; the caller that runs the discovery does that through the
 * setters, which return this for chaining.
 */
package com.company.product.services.multitenancy.tenant.model;

import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Inventory nodes assigned to a tenant, as JSON. The temporary list holds what the last create or
 * update asked for; the other one what the last discovery assigned.
 */
@Entity
@Table(name = "TenantInventoryReferences")
@Access(AccessType.FIELD)
public class TenantInventoryReference implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Holds the requested list and is overwritten by each create or update, independently of
     * jsonInventories.
     */
    @Column(name = "JsonInventoriesTemp")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String jsonInventoriesTemp;

    /**
     * Holds the assigned list; it stays as it was until a setter replaces it, even after
     * jsonInventoriesTemp changes.
     */
    @Column(name = "JsonInventories")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String jsonInventories;

    /**
     * Neither timestamp is maintained here; callers must set them, and both columns accept null.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public String getName() {
        // The row has no name of its own, so the Identifiable name is always null.
        return null;
    }

    public Long getId() {
        return id;
    }

    public TenantInventoryReference setId(Long id) {
        this.id = id;
        return this;
    }

    public String getJsonInventoriesTemp() {
        return jsonInventoriesTemp;
    }

    public TenantInventoryReference setJsonInventoriesTemp(String jsonInventoriesTemp) {
        this.jsonInventoriesTemp = jsonInventoriesTemp;
        return this;
    }

    public String getJsonInventories() {
        return jsonInventories;
    }

    public TenantInventoryReference setJsonInventories(String jsonInventories) {
        this.jsonInventories = jsonInventories;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public TenantInventoryReference setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public TenantInventoryReference setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }
}
