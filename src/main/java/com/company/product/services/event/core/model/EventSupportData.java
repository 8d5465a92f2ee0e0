/*
 * Serializable bundle of event identifier lists, a day limit and summaries of undismissed alarms.
 * It is filled through setters that each return the same instance, so calls can chain.
 */
package com.company.product.services.event.core.model;

import java.io.Serializable;
import java.util.List;

public class EventSupportData implements Serializable {
    /**
     * Rows are untyped Object arrays, and the setter stores the caller's list itself rather than a
     * copy.
     */
    private List<Object[]> undismissedEventIds;
    /**
     * The separator strings are ordinary fields, serialized along with the lists they sit between;
     * no getter or setter exposes them.
     */
    private String sep1 = "******************************************************************************************************************************" ;
    private List<Object[]> eventIds;
    private String sep2 = "******************************************************************************************************************************";
    /**
     * A primitive, so it reads 0 until setLastDaysLimit is called.
     */
    private int lastDaysLimit;
    private List<Object[]> lastDaysEventIds;
    private String sep3 = "******************************************************************************************************************************";
    /**
     * Holds EventInfo summaries rather than raw Object array rows.
     */
    private List<EventInfo> undismissedAlarms;

    public List<Object[]> getEventIds() {
        return eventIds;
    }

    public EventSupportData setEventIds(List<Object[]> eventIds) {
        this.eventIds = eventIds;
        return this;
    }

    public int getLastDaysLimit() {
        return lastDaysLimit;
    }

    public EventSupportData setLastDaysLimit(int lastDaysLimit) {
        this.lastDaysLimit = lastDaysLimit;
        return this;
    }

    public List<Object[]> getLastDaysEventIds() {
        return lastDaysEventIds;
    }

    public EventSupportData setLastDaysEventIds(List<Object[]> lastDaysEventIds) {
        this.lastDaysEventIds = lastDaysEventIds;
        return this;
    }

    public List<Object[]> getUndismissedEventIds() {
        return undismissedEventIds;
    }

    public EventSupportData setUndismissedEventIds(List<Object[]> undismissedEventIds) {
        this.undismissedEventIds = undismissedEventIds;
        return this;
    }

    public List<EventInfo> getUndismissedAlarms() {
        return undismissedAlarms;
    }

    public EventSupportData setUndismissedAlarms(List<EventInfo> undismissedAlarms) {
        this.undismissedAlarms = undismissedAlarms;
        return this;
    }
}
