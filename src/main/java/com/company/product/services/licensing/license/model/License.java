/*
 * JPA entity mapped to the Licenses table, read and written through its fields and kept in
 * Hibernate's second-level cache with read-write concurrency. It holds a license's uuid, active
 * flag, worked time, type, raw license bytes and the time it was added. Its setters return this,
 * so values can be chained. The id is generated by the database on insert, so it stays null until
 * the entity is persisted.
 */
package com.company.product.services.licensing.license.model;

import com.company.product.api.licensing.LicensingConstants;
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
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "Licenses")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class License implements Identifiable {

    /**
     * These equal the names of the active and added fields, so they can serve as property names in
     * queries. Renaming either field without updating its constant would break such lookups.
     */
    public static final String FIELD_ACTIVE = "active";
    public static final String FIELD_ADDED = "added";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic @Column(name = "Uuid", nullable = false, unique = true)
    private String uuid;

    /**
     * Active, TimeWorked and Type are mapped as not-null columns, so each should be set before the
     * entity is saved.
     */
    @Basic @Column(name = "Active", nullable = false)
    private Boolean active;

    @Basic
    @Column(name = "TimeWorked", nullable = false)
    private Long timeWorked;

    @Basic @Column(name = "Type", nullable = false)
    private LicensingConstants.TYPE type;

    /**
     * The raw license bytes are mapped as a binary LOB of up to 1,000,000 bytes and marked for
     * lazy loading. Lazy loading of a basic field only takes effect when Hibernate bytecode
     * enhancement is on; otherwise the bytes load with the row.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Type(type = "binary")
    @Column(name = "fullLicense", nullable = true, length = 1_000_000)      //1 mb
    private byte[] fullLicense;

    /**
     * Read and written through a custom Hibernate type. Unlike the other columns, this one is
     * nullable.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Uses the numeric id as the name, so calling this before the entity is persisted throws
     * NullPointerException while id is still null.
     */
    @Override
    public String getName() {
        return id.toString();
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public License setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public License setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public Boolean getActive() {
        return active;
    }

    public License setActive(Boolean active) {
        this.active = active;
        return this;
    }

    public LicensingConstants.TYPE getType() {
        return type;
    }

    public License setType(LicensingConstants.TYPE type) {
        this.type = type;
        return this;
    }

    public byte[] getFullLicense() {
        return fullLicense;
    }

    public License setFullLicense(byte[] fullLicense) {
        this.fullLicense = fullLicense;
        return this;
    }

    public Long getTimeWorked() {
        return timeWorked;
    }

    public License setTimeWorked(Long timeWorked) {
        this.timeWorked = timeWorked;
        return this;
    }

    /**
     * Shows only uuid, type and added, with a line break before each field, and leaves out the
     * license bytes and the worked time.
     */
    @Override
    public String toString() {
        return "License{" +
                "\nuuid='" + uuid + '\'' +
                ",\n type='" + type + '\'' +
                ",\n added=" + added +
                '}';
    }
}
