/*
 * JPA entity mapped to the RealtimeRecoveryPoint table. Field access means Hibernate reads and
 * writes the fields directly instead of going through the getters and setters. Instances are kept
 * in Hibernate's second-level cache with read-write concurrency. Setters return this, so a point
 * can be built in one chained expression before it is persisted.
 */
package com.company.product.services.realtimeRecoveryPoint;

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
@Table(name = "RealtimeRecoveryPoint")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class RealtimeRecoveryPoint implements Identifiable {

    /**
     * With IDENTITY generation the database assigns the id when the row is inserted, so the id is
     * null on a new instance until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The column is declared not nullable, so time must be set before the entity is saved.
     */
    @Basic
    @Column(name = "Time", nullable = false)
    private Long time;

    @Basic
    @Column(name = "Name", nullable = true)
    private String name;


    /**
     * This and the next two columns are primitive ints, so an unset value is 0 rather than null
     * even though the columns allow NULL.
     */
    @Basic
    @Column(name = "AppAware", nullable = true)
    private int appAware;

    @Basic
    @Column(name = "JournalExtentId", nullable = true)
    private int journalExtentId;

    @Basic
    @Column(name = "DurationConfig", nullable = true)
    private int durationConfig;


    /**
     * A Long wrapper, so unlike the int columns above it can hold null.
     */
    @Basic
    @Column(name = "SelectedTimeRange", nullable = true)
    private Long selectedTimeRange;

    @Basic
    @Column(name = "Description", nullable = true)
    private String description;


    /**
     * Both getId and getName implement Identifiable; there is no setter for the id because the
     * database generates it.
     */
    @Override
    public Long getId() {
        return id;
    }


    @Override
    public String getName() {
        return name;
    }

    public RealtimeRecoveryPoint setName(String name) {
        this.name = name;
        return this;
    }

    public Long getTime() {
        return time;
    }

    public RealtimeRecoveryPoint setTime(Long time) {
        this.time = time;
        return this;
    }


    public int getAppAware() {
        return appAware;
    }

    public RealtimeRecoveryPoint setAppAware(int appAware) {
        this.appAware = appAware;
        return this;
    }

    public int getJournalExtentId() {
        return journalExtentId;
    }

    public RealtimeRecoveryPoint setJournalExtentId(int journalExtentId) {
        this.journalExtentId = journalExtentId;
        return this;
    }

    public int getDurationConfig() {
        return durationConfig;
    }

    public RealtimeRecoveryPoint setDurationConfig(int durationConfig) {
        this.durationConfig = durationConfig;
        return this;
    }

    public Long getSelectedTimeRange() {
        return selectedTimeRange;
    }

    public RealtimeRecoveryPoint setSelectedTimeRange(Long selectedTimeRange) {
        this.selectedTimeRange = selectedTimeRange;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public RealtimeRecoveryPoint setDescription(String description) {
        this.description = description;
        return this;
    }
}
