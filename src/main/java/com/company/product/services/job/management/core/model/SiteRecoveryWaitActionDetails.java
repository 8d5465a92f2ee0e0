/*
 * Persists a wait step as a required count plus a minute-or-hour unit, with fluent setters that
 * return this so a row can be built in one chained expression.
 */
package com.company.product.services.job.management.core.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "SiteRecoveryWaitActionDetails")
@Access(AccessType.FIELD)
public class SiteRecoveryWaitActionDetails {

    public enum TIME_TO_WAIT_TYPE {
        MINUTE, HOUR
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "TimeToWaitType", nullable = false)
    private TIME_TO_WAIT_TYPE timeToWaitType;

    /**
     * No range check is made, so zero or negative counts are kept as given.
     */
    @Basic
    @Column(name = "TimeToWait", nullable = false)
    private Integer timeToWait;

    public Long getId() {
        return id;
    }

    public SiteRecoveryWaitActionDetails setId(Long id) {
        this.id = id;
        return this;
    }

    public TIME_TO_WAIT_TYPE getTimeToWaitType() {
        return timeToWaitType;
    }

    public SiteRecoveryWaitActionDetails setTimeToWaitType(TIME_TO_WAIT_TYPE timeToWaitType) {
        this.timeToWaitType = timeToWaitType;
        return this;
    }

    public Integer getTimeToWait() {
        return timeToWait;
    }

    public SiteRecoveryWaitActionDetails setTimeToWait(Integer timeToWait) {
        this.timeToWait = timeToWait;
        return this;
    }

    /**
     * Multi-line form, with each field on its own line.
     */
    @Override
    public String toString() {
        return "SiteRecoveryWaitActionDetails{" + "\n" +
               " id=" + id + ",\n" +
               " timeToWaitType=" + timeToWaitType + ",\n" +
               " timeToWait=" + timeToWait +
               '}';
    }
}
