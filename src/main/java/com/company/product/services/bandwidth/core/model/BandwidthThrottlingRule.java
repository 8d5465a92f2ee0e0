/*
 * Maps a bandwidth throttling rule to a database row held in a read-write second-level cache. The
 * rule's target ids are stored as rows of a separate collection table keyed by rule id. Its
 * setters return the entity so calls can be chained. The schedule is stored as a string and parsed
 * when read. The numeric limit and unit combine into a single long value.
 */
package com.company.product.services.bandwidth.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;

import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "BandwidthThrottlingRules")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BandwidthThrottlingRule implements Identifiable {

    /**
     * These constants match the Java names of the type and state fields below.
     */
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_STATE = "state";


    public enum STATE {
        ACTIVE, WAITING_ON_SCHEDULE, DISABLED
    }

    public enum TYPE {
        GLOBAL, PERJOB
    }

    /**
     * Each unit carries a display label returned by getValue. The stored column does not hold this
     * label.
     */
    public enum LIMIT_UNIT {
        MBITPS("Mbit/s"),
        GBITPS("Gbit/s");

        private String value;

        LIMIT_UNIT(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

    }

    /**
     * The database identity column assigns this id, so it stays null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * The added and updated timestamps are mapped through a custom Hibernate type rather than a
     * default date column.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Column(name = "Type", nullable = false)
    private TYPE type;

    /**
     * This field may be null in the database, but getBandwidthLimitInBytes unboxes it and fails if
     * it is unset.
     */
    @Basic
    @Column(name = "LimitNumber", nullable = true)
    private Integer limitNumber;

    @Column(name = "LimitUnit", nullable = true)
    private LIMIT_UNIT limitUnit;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    /**
     * The raw daily-schedule string is kept here, so setSchedule takes a String while getSchedule
     * returns a parsed Schedule.
     */
    @Basic
    @Column(name = "Schedule", nullable = true)
    private String schedule;

    /**
     * Each id in this set is one row of BandwidthThrottlingTargets, joined on RuleId. Element
     * collections are fetched lazily by JPA default.
     */
    @ElementCollection
    @CollectionTable(name = "BandwidthThrottlingTargets", joinColumns = @JoinColumn(name = "RuleId"))
    @Column(name = "TargetVid")
    private Set<String> targetVids;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DateTime getAdded() {
        return added;
    }

    public BandwidthThrottlingRule setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public BandwidthThrottlingRule setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public BandwidthThrottlingRule setType(TYPE type) {
        this.type = type;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public BandwidthThrottlingRule setName(String name) {
        this.name = name;
        return this;
    }

    public Integer getLimitNumber() {
        return limitNumber;
    }

    public BandwidthThrottlingRule setLimitNumber(Integer limitNumber) {
        this.limitNumber = limitNumber;
        return this;
    }

    public LIMIT_UNIT getLimitUnit() {
        return limitUnit;
    }

    public BandwidthThrottlingRule setLimitUnit(LIMIT_UNIT limitUnit) {
        this.limitUnit = limitUnit;
        return this;
    }


    public STATE getState() {
        return state;
    }

    public BandwidthThrottlingRule setState(STATE state) {
        this.state = state;
        return this;
    }

    public BandwidthThrottlingRule setSchedule(String schedule) {
        this.schedule = schedule;
        return this;
    }

    /**
     * Returns null when no schedule string is set. Otherwise the string is parsed through
     * ScheduleUtils on every call.
     */
    public Schedule getSchedule() {
        return schedule != null ? ScheduleUtils.fromDailyScheduleString(schedule) : null;
    }

    /**
     * Multiplies limitNumber by 1,000,000 for Mbit/s (or no unit) and by 1,000,000,000 for Gbit/s,
     * so 5 Mbit/s gives 5,000,000. limitNumber
     * must be set, since a null value throws NullPointerException on unboxing.
     */
    public Long getBandwidthLimitInBytes() {
        long multiplier = limitUnit == LIMIT_UNIT.GBITPS ? 1000000000L : 1000000L;
        // Widening to long before multiplying keeps the product in range. Even Integer.MAX_VALUE
        // Gbit/s gives about 2.1e18, which is below Long.MAX_VALUE.
        return limitNumber.longValue() * multiplier;
    }

    /**
     * Returns the field itself, so changes made to the returned set change the entity's
     * collection.
     */
    public Set<String> getTargetVids() {
        return targetVids;
    }

    public BandwidthThrottlingRule setTargetVids(Set<String> targetVids) {
        this.targetVids = targetVids;
        return this;
    }
}
