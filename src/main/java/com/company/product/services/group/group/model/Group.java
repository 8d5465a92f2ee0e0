/*
 * Persists a named group row in the "Groups" table that can point to a parent group, so groups
 * form a tree exposed through the Hierarchical interface. Fields are mapped directly by field
 * access, the entity sits in Hibernate's second-level cache with read-write concurrency, and every
 * setter returns the same instance so calls can be chained. Condition is fixed at NORMAL and
 * cannot be changed, and groups sort by name alone.
 */
package com.company.product.services.group.group.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "Groups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)

public class Group implements Identifiable, Hierarchical ,Comparable<Group>{

    public static enum TYPE {
        JOB
    }

    /**
     * Assigned by the database identity column on insert, so a new instance has a null id until it
     * is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name",nullable = false)
    private String name;

    @Basic
    @Column(name = "type",nullable = false)
    private TYPE type;

    /**
     * The parent group, loaded lazily and possibly a Hibernate proxy; null means a top-level
     * group.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "GroupId",nullable = true)
    private Group group;


    /**
     * Stored through the custom Hibernate type named in the annotation rather than a standard date
     * column mapping.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;


    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;



    @Override
    public Long getId() {
        return this.id;
    }

    @Override
    public Hierarchical getParent() {
        // Returns the same lazy field as getGroup, so a null result marks a root of the hierarchy.
        return this.group;
    }

    @Override
    public boolean isAccessible() {
        return true;
    }

    @Override
    public CONDITION getCondition() {
        return CONDITION.NORMAL;
    }

    @Override
    public void setCondition(CONDITION condition) {
        // Always throws, since groups have no changeable condition; code working through
        // Hierarchical must not try to set it on a group.
        throw new FeatureNotSupportedException();
    }

     public Group setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public Group setName(String name) {
        this.name = name;
        return this;
    }

    public TYPE getType() {
        return this.type;
    }

    public Group setType(TYPE type) {
        this.type = type;
        return this;
    }

    public DateTime getAdded() {
        return this.added;
    }

    public Group setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return this.updated;
    }

    public Group setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }
    public Group getGroup() {
        return this.group;
    }

    public Group setGroup(Group group) {
        this.group = group;
        return this;
    }



    /**
     * Orders by name only, with case-sensitive String ordering, so "Build" sorts before "alpha"
     * and two groups with equal names compare as 0 even with different ids; both names must be
     * set.
     */
    @Override
    public int compareTo(Group other) {
        return this.getName().compareTo(other.getName());
    }

    @Override
    public String toString() {
        // Prints only id and name, so it never reads the lazy parent.
        return "Group{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
