/*
 * Maps one auto-update execution to a row of the AutoUpdateExecutions table, holding its state,
 * three timestamps, an optional failure reason and two transporter counts. Hibernate reads and
 * writes the fields directly. Every setter except setId returns this, so calls chain as the
 * service does. The nested STATE enum lists the five lifecycle states and holds helpers for
 * classifying them.
 */
package com.company.product.services.autoupdate.execution.model;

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
 * Entities are kept in Hibernate's second-level cache with read-write concurrency, which keeps
 * cached copies consistent with updates made through Hibernate.
 */
@Entity
@Table(name = "AutoUpdateExecutions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AutoUpdateExecution implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    /**
     * All three timestamps are nullable and are converted through the named custom Hibernate type
     * instead of a standard mapping.
     */
    @Column(name = "started")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime started;

    @Column(name = "updateTransporterStarted")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updateTransporterStarted;

    @Column(name = "finished")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finished;

    @Basic
    @Column(name = "FailureReason", nullable = true)
    private String failureReason;

    @Basic
    @Column(name = "TransporterUpdatedCount", nullable = true)
    private Integer transporterUpdatedCount;

    @Basic
    @Column(name = "TransporterTotal", nullable = true)
    private Integer transporterTotal;

    /**
     * CREATED and RUNNING are the non-terminal states; createExecution and startExecution set
     * them.
     */
    public enum STATE {
        CREATED, RUNNING, STOPPED, FAILED, SUCCEEDED;

        /**
         * Both helpers are static, so they accept a null state and return false for it.
         */
        public static boolean isTerminal(STATE state) {
            return STOPPED == state || FAILED == state || SUCCEEDED == state;
        }

        public static boolean isJustCreated(STATE state) {
            return CREATED == state;
        }
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public AutoUpdateExecution setName(String name) {
        this.name = name;
        return this;
    }

    public DateTime getStarted() {
        return started;
    }

    public AutoUpdateExecution setStarted(DateTime started) {
        this.started = started;
        return this;
    }

    public DateTime getUpdateTransporterStarted() {
        return updateTransporterStarted;
    }

    public AutoUpdateExecution setUpdateTransporterStarted(DateTime updateTransporterStarted) {
        this.updateTransporterStarted = updateTransporterStarted;
        return this;
    }

    public STATE getState() {
        return state;
    }

    public boolean isSucceeded() {
        // Comparing from the constant side returns false instead of throwing when state is null.
        return STATE.SUCCEEDED.equals(state);
    }

    public AutoUpdateExecution setState(STATE state) {
        this.state = state;
        return this;
    }

    public DateTime getFinished() {
        return finished;
    }

    public AutoUpdateExecution setFinished(DateTime finished) {
        this.finished = finished;
        return this;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public AutoUpdateExecution setFailureReason(String failureReason) {
        this.failureReason = failureReason;
        return this;
    }

    public Integer getTransporterUpdatedCount() {
        return transporterUpdatedCount;
    }

    public AutoUpdateExecution setTransporterUpdatedCount(Integer transporterUpdatedCount) {
        this.transporterUpdatedCount = transporterUpdatedCount;
        return this;
    }

    public Integer getTransporterTotal() {
        return transporterTotal;
    }

    public AutoUpdateExecution setTransporterTotal(Integer transporterTotal) {
        this.transporterTotal = transporterTotal;
        return this;
    }

    @Override
    public String toString() {
        // The text includes only the start time, not the id, name or state.
        return "Auto update execution started=" + started;
    }

}
