/*
 * Maps one row of vmware_AlertHistories, which records one alert event, as a JPA entity with field
 * access, no second-level cache and Lombok accessors that return the entity for chaining. Severity
 * is kept as the ordinal of SEVERITY_TYPE. The dismissed and mail flags are wrapper Booleans, so
 * they stay null until something sets them.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.model;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A time an alert template was triggered by an item, with what is needed to mail it and to list it until it is
 * dismissed.
 */
@Entity(name = "VmwareAlertHistory")
@Table(name = "vmware_AlertHistories")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Getter
@Setter
@Accessors(chain = true)
public class AlertHistory implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * A primitive long, so a new entity starts at 0 rather than null and the NOT NULL column
     * always gets a value.
     */
    @Basic
    @Column(name = "AlertId", nullable = false)
    private long alertId;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Description")
    private String description;

    /**
     * Stored by ordinal.
     */
    @Basic
    @Column(name = "Severity", nullable = false)
    private SEVERITY_TYPE severity;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Basic
    @Column(name = "SourceName")
    private String sourceName;

    @Column(name = "Triggered")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime triggered;

    /**
     * The column is NOT NULL and the field is a wrapper with no default, so it must be set before
     * the entity is saved.
     */
    @Basic
    @Column(name = "Dismissed", nullable = false)
    private Boolean dismissed;

    @Basic
    @Column(name = "HasSentMail")
    private Boolean hasSentMail;

    @Basic
    @Column(name = "EmailAddress")
    private String emailAddress;

    /**
     * The severities of the templates, in the same order. Persisted by ordinal, so append only.
     */
    public enum SEVERITY_TYPE {
        CRITICAL, ERROR, CAUTION
    }

    /**
     * Takes a primitive, so the id cannot be set to null through this method. Lombok generates no
     * setId of its own because a method of that name and arity already exists.
     */
    public AlertHistory setId(long id) {
        this.id = id;
        return this;
    }
}
