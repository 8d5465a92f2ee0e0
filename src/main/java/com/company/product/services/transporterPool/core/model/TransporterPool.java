/*
 * Persists a transporter pool through field access, so JPA reads and writes the fields directly
 * and the setters' null handling does not apply when rows are loaded.
 */
package com.company.product.services.transporterPool.core.model;

import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A named group of transporters a job may be bound to, in TransporterPools. Its members point at
 * it through RemoteNodes.TransporterPoolId. Setters return this so calls can be chained.
 */
@Entity
@Table(name = "TransporterPools")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TransporterPool implements Identifiable {

    /**
     * Filled by the database identity column on insert; null on a pool not yet saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Must be set before saving, as the column rejects null.
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Starts as empty text, so a new pool satisfies the NOT NULL column even if setDescription is
     * never called.
     */
    @Basic
    @Column(name = "Description", nullable = false, columnDefinition = "VARCHAR(1024) NOT NULL DEFAULT ''")
    private String description = "";

    @Override
    public Long getId() {
        return id;
    }

    public TransporterPool setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public TransporterPool setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    /**
     * A null description is stored as empty text.
     */
    public TransporterPool setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    @Override
    public String toString() {
        // Leaves the description out, printing only id and name.
        return "TransporterPool{id=" + id + ", name=" + name + '}';
    }
}
