/*
 * Persists an alert template as a JPA entity: its name, the object kind it watches (host, VM or
 * datastore), severity, optional description and mail address, mail and enabled flags, timestamps,
 * and an owned, ordered list of rules. Setters return the instance, so a template can be filled in
 * one chained expression before it is saved.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.model;

import com.company.product.services.core.model.Identifiable;

import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Access is field-based, so the persistence provider reads and writes the fields directly and the
 * getters and setters below play no part in loading or storing. The Hibernate second-level cache
 * is switched off for this entity.
 */
@Entity
@Table(name = "vmware_AlertTemplates")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class AlertTemplate implements Identifiable {
    /**
     * Equals the Java name of the enabled field below, so renaming that field means changing this
     * value with it.
     */
    public static final String FIELD_ENABLED = "enabled";

    /**
     * Stays null until the database assigns it on insert, because the key comes from an identity
     * column.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Type", nullable = false)
    private ALERT_TYPE type;

    @Basic
    @Column(name = "Description", nullable = true)
    private String description;

    @Basic
    @Column(name = "EmailAddress", nullable = true)
    private String emailAddress;

    @Basic
    @Column(name = "IsSentMail", nullable = false)
    private Boolean isSentMail;

    @Basic
    @Column(name = "Severity", nullable = false)
    private SEVERITY_TYPE severity;

    /**
     * This boxed flag maps to a column declared not null, so it must be set before saving; the
     * same holds for isSentMail.
     */
    @Basic
    @Column(name = "Enabled", nullable = false)
    private Boolean enabled;

    /**
     * Each rule row holds a not-null AlertId foreign key, and rules load only on first access.
     * They are saved and deleted with the template, a rule taken out of this list is deleted as an
     * orphan, and rules are read in ascending id order.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = false)
    @OrderBy(clause = "id ASC")
    private List<AlertRule> rules;

    /**
     * Both timestamps go through the named Hibernate user type instead of a default date mapping,
     * so that type decides the column format.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    public enum SEVERITY_TYPE {
        CRITICAL, ERROR, CAUTION
    }

    public enum ALERT_TYPE {
        HOST, VM, DATASTORE
    }

    @Override
    public Long getId() {
        return id;
    }

    public AlertTemplate setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public AlertTemplate setName(String name) {
        this.name = name;
        return this;
    }

    public ALERT_TYPE getType() {
        return type;
    }

    public AlertTemplate setType(ALERT_TYPE type) {
        this.type = type;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public AlertTemplate setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public AlertTemplate setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
        return this;
    }

    public Boolean isSentMail() {
        return isSentMail;
    }

    public AlertTemplate setIsSentMail(Boolean sentMail) {
        isSentMail = sentMail;
        return this;
    }

    public SEVERITY_TYPE getSeverity() {
        return severity;
    }

    public AlertTemplate setSeverity(SEVERITY_TYPE severity) {
        this.severity = severity;
        return this;
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public AlertTemplate setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public List<AlertRule> getRules() {
        return rules;
    }

    public AlertTemplate setRules(List<AlertRule> rules) {
        this.rules = rules;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public AlertTemplate setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public AlertTemplate setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }
}
