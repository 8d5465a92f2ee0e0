/*
 * A JPA entity for the VirtualContainers table that holds only a generated id and a name. As a
 * Hierarchical it is always a root: it has no parent, is always accessible and keeps no condition.
 * No second-level caching is used for it.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Hierarchical;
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

@Entity
@Table(name = "VirtualContainers")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class VirtualContainer implements Identifiable, Hierarchical {

    /**
     * Assigned by the database identity column, so it is null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "name")
    private String name;

    @Override
    public Long getId() {
        return id;
    }

    public VirtualContainer setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public VirtualContainer setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * A null parent makes every container a top-level node.
     */
    @Override
    public Hierarchical getParent() {
        return null;
    }

    @Override
    public boolean isAccessible() {
        return true;
    }

    /**
     * No condition is stored, so this always returns null, whatever was passed to setCondition.
     */
    @Override
    public CONDITION getCondition() {
        return null;
    }

    /**
     * Intentionally empty, so the given condition is dropped and not persisted.
     */
    @Override
    public void setCondition(CONDITION condition) {
    }

    @Override
    public String toString() {
        return "VirtualContainer{" + "id=" + id + ", name='" + name + '\'' + '}';
    }
}
