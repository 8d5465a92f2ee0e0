/*
 * JPA entity with field access, mapped to the IdentityInfo table: one row per type, holding the
 * last issued id. The database generates id on insert. Callers set type and currentId through
 * chaining setters, and the entity does no counting itself.
 */
package com.company.product.services.util.identity.model;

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

/**
 * The last id handed out for one type, known by its type UUID.
 */
@Entity
@Table(name = "IdentityInfo")
@Access(AccessType.FIELD)
public class IdentityInfo implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The unique constraint allows at most one row per type.
     */
    @Basic
    @Column(name = "Type", nullable = false, unique = true)
    private Long type;

    /**
     * Required column. A new value only replaces the stored one and is not checked to be larger.
     */
    @Basic
    @Column(name = "CurrentId", nullable = false)
    private Long currentId;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // The type number as text: type 42 gives "42", and a null type gives "null".
        return String.valueOf(type);
    }

    public Long getCurrentId() {
        return currentId;
    }

    public IdentityInfo setCurrentId(Long currentId) {
        this.currentId = currentId;
        return this;
    }

    public IdentityInfo setType(Long type) {
        this.type = type;
        return this;
    }
}
