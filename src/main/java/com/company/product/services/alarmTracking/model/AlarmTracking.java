/*
 * JPA entity mapped field by field to the AlarmTrackings table. The database assigns the id on
 * insert, so getId is null until the row is saved. The constructor fixes the type, which has no
 * setter, and the fluent setters return the same instance so a record can be built in one chained
 * expression.
 */
package com.company.product.services.alarmTracking.model;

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

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An alarm raised for an inventory item, kept so that it can be dismissed later. The key tells
 * which state of the item the alarm was raised for.
 */
@Entity
@Table(name = "AlarmTrackings")
@Access(AccessType.FIELD)
public class AlarmTracking implements Identifiable {

    /**
     * Stored with the default JPA enum mapping, which is by ordinal, so reordering or inserting
     * constants changes what existing rows mean.
     */
    public enum TYPE {
        UNSUPPORTED_VERSION
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    /**
     * Nullable column, unlike itemVid, so a row may be saved without a discovery item.
     */
    @Basic
    @Column(name = "DiscoveryItemVid")
    private String discoveryItemVid;

    /**
     * Required column; getName returns this value, so the item's vid doubles as the record's name.
     */
    @Basic
    @Column(name = "ItemVid", nullable = false)
    private String itemVid;

    @Basic
    @Column(name = "EventId")
    private Long eventId;

    @Basic
    @Column(name = "TrackingKey")
    private String key;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * No-argument constructor for JPA to load rows; it is protected so application code must pick
     * a type through the public one.
     */
    protected AlarmTracking() {
    }

    public AlarmTracking(TYPE type) {
        this.type = type;
    }

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Returns the item vid, not a separate name column.
     */
    @Override
    public String getName() {
        return itemVid;
    }

    public TYPE getType() {
        return type;
    }

    public String getDiscoveryItemVid() {
        return discoveryItemVid;
    }

    public AlarmTracking setDiscoveryItemVid(String discoveryItemVid) {
        this.discoveryItemVid = discoveryItemVid;
        return this;
    }

    public String getItemVid() {
        return itemVid;
    }

    public AlarmTracking setItemVid(String itemVid) {
        this.itemVid = itemVid;
        return this;
    }

    public Long getEventId() {
        return eventId;
    }

    public AlarmTracking setEventId(Long eventId) {
        this.eventId = eventId;
        return this;
    }

    public String getKey() {
        return key;
    }

    public AlarmTracking setKey(String key) {
        this.key = key;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public AlarmTracking setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public String toString() {
        return "AlarmTracking{id=" + id + ", type=" + type + ", discoveryItemVid=" + discoveryItemVid + ", itemVid=" + itemVid
                + ", eventId=" + eventId + ", key=" + key + '}';
    }
}
