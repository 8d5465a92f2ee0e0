/*
 * JPA entity stored in the TenantLabels table, read and written through its fields and kept in a
 * read-write second-level cache; its setters return the label so updates chain.
 */
package com.company.product.services.multitenancy.label.model;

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
 * A label that groups tenants; position orders the labels.
 */
@Entity
@Table(name = "TenantLabels")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Label implements Identifiable {

    /**
     * Assigned by the database identity column on insert, so it stays null on a new label until it
     * is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Not-null column, so a label must get a position before it is saved; nothing here keeps
     * positions unique.
     */
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    public Long getId() {
        return id;
    }

    public Label setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public Label setName(String name) {
        this.name = name;
        return this;
    }

    public Integer getPosition() {
        return position;
    }

    public Label setPosition(Integer position) {
        this.position = position;
        return this;
    }
}
