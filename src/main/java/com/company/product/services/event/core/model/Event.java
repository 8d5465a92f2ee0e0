/*
 * JPA entity mapped to the Events table with field access, so the annotations on the fields decide
 * the columns and the getters and setters are plain accessors that Hibernate does not go through.
 * Every setter returns this, so a new row can be filled in one chained expression. The id comes
 * from a database identity column and stays null until the row is inserted. Name, dismissed and
 * dismissible are mapped not null; the last two get Java defaults so a fresh instance already
 * satisfies them.
 */
package com.company.product.services.event.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;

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
 * A stored event or alarm. The name is the id of the event class's EventObject (or the name an
 * event gives itself); source, type and severity are stored by ordinal.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "Events")
public class Event implements Identifiable {

    /**
     * IDENTITY generation means the database assigns the id at insert time; a new Event built in
     * code has a null id until then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Capped at 1024 characters, while the description below uses an unbounded TEXT column.
     */
    @Basic
    @Column(name = "Title", length = 1024)
    private String title;

    @Basic
    @Column(name = "Description", columnDefinition = "TEXT")
    private String description;

    /**
     * Kept as a plain Integer rather than an enum, so any int can be stored;
     * EventDataMiningService matches it against SOURCE ordinals such as MONITORING.ordinal().
     */
    @Basic
    @Column(name = "Source")
    private Integer source;

    @Basic
    @Column(name = "Type")
    private PlatformEventConstants.TYPE type;

    @Basic
    @Column(name = "Severity")
    private PlatformEventConstants.SEVERITY severity;

    @Basic
    @Column(name = "Progress")
    private Integer progress;

    /**
     * These three columns mirror the values of EventJobInfo, but nothing in this entity ties them
     * together, so any mix of them can be stored.
     */
    @Basic
    @Column(name = "JobId")
    private Long jobId;

    @Basic
    @Column(name = "JobExecutionId")
    private Long jobExecutionId;

    @Basic
    @Column(name = "JobScheduleName")
    private String jobScheduleName;

    /**
     * lParam and rParam together name the item an alarm is about: EventDataMiningService matches
     * lParam against the item id and rParam against the type uuid taken from a vid. Its HQL refers
     * to these fields by name (e.lParam, e.rParam), so renaming them breaks those queries.
     */
    @Basic
    @Column(name = "LParam")
    private Long lParam;

    @Basic
    @Column(name = "RParam")
    private Long rParam;

    /**
     * Defaults to false in Java as well as being mapped not null, so an Event saved without
     * setting it is stored as undismissed instead of breaking the constraint.
     */
    @Basic
    @Column(name = "Dismissed", nullable = false)
    private Boolean dismissed = false;

    /**
     * Defaults to true, so an event is dismissible unless a caller turns it off before saving.
     */
    @Basic
    @Column(name = "Dismissible", nullable = false)
    private Boolean dismissible = true;

    @Basic
    @Column(name = "TriggeredByUserId")
    private Long triggeredByUserId;

    @Basic
    @Column(name = "InitiatedBy")
    private Integer initiatedBy;

    /**
     * The array is stored and returned as is by the accessors below, with no copy, so a caller
     * that changes it afterwards changes this entity too.
     */
    @Basic
    @Column(name = "CustomInfo")
    private byte[] customInfo;

    @Basic
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * The alarm pages of EventDataMiningService sort on this field, newest first, so it sets their
     * order.
     */
    @Basic
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    public Event setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * Also fulfils Identifiable, so the event name is what Identifiable code sees as the name.
     */
    @Override
    public String getName() {
        return name;
    }

    public Event setName(String name) {
        this.name = name;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public Event setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Event setDescription(String description) {
        this.description = description;
        return this;
    }

    public Integer getSource() {
        return source;
    }

    public Event setSource(Integer source) {
        this.source = source;
        return this;
    }

    public PlatformEventConstants.TYPE getType() {
        return type;
    }

    public Event setType(PlatformEventConstants.TYPE type) {
        this.type = type;
        return this;
    }

    public PlatformEventConstants.SEVERITY getSeverity() {
        return severity;
    }

    public Event setSeverity(PlatformEventConstants.SEVERITY severity) {
        this.severity = severity;
        return this;
    }

    public Integer getProgress() {
        return progress;
    }

    public Event setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public Long getJobId() {
        return jobId;
    }

    public Event setJobId(Long jobId) {
        this.jobId = jobId;
        return this;
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public Event setJobExecutionId(Long jobExecutionId) {
        this.jobExecutionId = jobExecutionId;
        return this;
    }

    public String getJobScheduleName() {
        return jobScheduleName;
    }

    public Event setJobScheduleName(String jobScheduleName) {
        this.jobScheduleName = jobScheduleName;
        return this;
    }

    /**
     * The lowercase letter after get and set follows the field names; EventDataMiningService calls
     * these as getlParam and getrParam.
     */
    public Long getlParam() {
        return lParam;
    }

    public Event setlParam(Long lParam) {
        this.lParam = lParam;
        return this;
    }

    public Long getrParam() {
        return rParam;
    }

    public Event setrParam(Long rParam) {
        this.rParam = rParam;
        return this;
    }

    public Boolean getDismissed() {
        return dismissed;
    }

    public Event setDismissed(Boolean dismissed) {
        this.dismissed = dismissed;
        return this;
    }

    public Boolean getDismissible() {
        return dismissible;
    }

    public Event setDismissible(Boolean dismissible) {
        this.dismissible = dismissible;
        return this;
    }

    public Long getTriggeredByUserId() {
        return triggeredByUserId;
    }

    public Event setTriggeredByUserId(Long triggeredByUserId) {
        this.triggeredByUserId = triggeredByUserId;
        return this;
    }

    public Integer getInitiatedBy() {
        return initiatedBy;
    }

    public Event setInitiatedBy(Integer initiatedBy) {
        this.initiatedBy = initiatedBy;
        return this;
    }

    /**
     * Data of the event for its renderer (UTF-8 text), set by events that carry it.
     */
    public byte[] getCustomInfo() {
        return customInfo;
    }

    public Event setCustomInfo(byte[] customInfo) {
        this.customInfo = customInfo;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Event setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Event setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * Leaves out description, progress, custom info, job execution, user and date fields, so the
     * string stays short.
     */
    @Override
    public String toString() {
        return "Event{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", severity=" + severity +
                ", source=" + source +
                ", title='" + title + '\'' +
                ", jobId=" + jobId +
                ", lParam=" + lParam +
                ", rParam=" + rParam +
                ", dismissed=" + dismissed +
                '}';
    }
}
