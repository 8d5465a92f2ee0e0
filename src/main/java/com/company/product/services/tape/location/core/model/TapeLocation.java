/*
 * JPA entity for a tape location, mapped to the TapeLocations table and held in Hibernate's
 * second-level cache with read-write concurrency. Access is by field, so the persistence provider
 * reads and writes the fields directly. The fluent setters, which return this instead of void,
 * play no part in the mapping.
 */
package com.company.product.services.tape.location.core.model;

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
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "TapeLocations")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TapeLocation implements Identifiable {
    /**
     * The database identity column generates this value, so a TapeLocation built in memory keeps a
     * null id until it is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Required column; the facade also rejects an empty name before it reaches the service.
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Description", nullable = true)
    private String description;

    /**
     * Both timestamps are Joda DateTime values stored through the named custom Hibernate type.
     * Added must be non-null, while Updated sets no nullable flag and so stays nullable by the JPA
     * default.
     */
    @Column(name = "Added", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    public TapeLocation setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * Implements Identifiable alongside getId.
     */
    @Override
    public String getName() {
        return name;
    }

    public TapeLocation setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public TapeLocation setDescription(String description) {
        this.description = description;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public TapeLocation setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public TapeLocation setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public String toString() {
        return "TapeLocation{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", added=" + added +
                ", updated=" + updated +
                '}';
    }
}
