/*
 * Stores a tenant's alarm summary as one cached row: an overall alarm state, four alarm counters
 * and the time of the last update. Tenant loads it eagerly and cascades to it. This class does not
 * derive the alarm state from the counters, so whoever updates the counts must also set the state.
 * Setters return this for chaining.
 */
package com.company.product.services.multitenancy.tenant.model;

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

/**
 * Alarm counts of a tenant: inside counts come from the tenant itself, outside counts are the
 * alarms raised about the tenant. Persisted in TenantStatsInfo.
 */
@Entity
@Table(name = "TenantStatsInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StatsInfo implements Identifiable {

    public static enum ALARM_STATE {
        OK,
        WARNING,
        ERROR
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Nothing in this class computes this from the counters; it holds whatever the caller last
     * set.
     */
    @Basic
    @Column(name = "AlarmState", nullable = false)
    private ALARM_STATE alarmState;

    /**
     * The counters are Long wrappers in non-null columns, so each must be set, for example to 0L,
     * before the row is first saved.
     */
    @Basic
    @Column(name = "InsideErrors", nullable = false)
    private Long insideErrors;

    @Basic
    @Column(name = "InsideWarnings", nullable = false)
    private Long insideWarnings;

    @Basic
    @Column(name = "OutsideErrors", nullable = false)
    private Long outsideErrors;

    @Basic
    @Column(name = "OutsideWarnings", nullable = false)
    private Long outsideWarnings;

    /**
     * The column has no nullable flag, so it accepts null. The value is converted through the
     * custom Hibernate type named here rather than a standard timestamp mapping.
     */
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

    public StatsInfo setId(Long id) {
        this.id = id;
        return this;
    }

    public ALARM_STATE getAlarmState() {
        return alarmState;
    }

    public StatsInfo setAlarmState(ALARM_STATE alarmState) {
        this.alarmState = alarmState;
        return this;
    }

    public Long getInsideErrors() {
        return insideErrors;
    }

    public StatsInfo setInsideErrors(Long insideErrors) {
        this.insideErrors = insideErrors;
        return this;
    }

    public Long getInsideWarnings() {
        return insideWarnings;
    }

    public StatsInfo setInsideWarnings(Long insideWarnings) {
        this.insideWarnings = insideWarnings;
        return this;
    }

    public Long getOutsideErrors() {
        return outsideErrors;
    }

    public StatsInfo setOutsideErrors(Long outsideErrors) {
        this.outsideErrors = outsideErrors;
        return this;
    }

    public Long getOutsideWarnings() {
        return outsideWarnings;
    }

    public StatsInfo setOutsideWarnings(Long outsideWarnings) {
        this.outsideWarnings = outsideWarnings;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public StatsInfo setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }
}
