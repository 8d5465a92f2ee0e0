/*
 * Maps one row of the JobExecutionStepLog table to a JPA entity describing a single job execution
 * step: where it ran, which job, schedule and retention, start and end times, duration, states,
 * repository and data sizes. Hibernate reads and writes the fields directly. Every setter returns
 * the same instance, so a caller can build or update a record in one chained expression.
 * Identifiable is satisfied by getId and getName.
 */
package com.company.product.services.aptare.core.log.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;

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
 * With field access Hibernate ignores the getters and setters when loading and saving, which is
 * why the setters can return this instead of void without affecting persistence.
 */
@Entity
@Table(name = "JobExecutionStepLog")
@Access(AccessType.FIELD)

public class JobExecutionStepLog implements Identifiable {

    public enum CURRENT_STATE {
        WAITING, RUNNING, NONE, SCANNING
    }

    /**
     * Stored by ordinal like CURRENT_STATE: STOPPED is 0 and NONE is 4, so new constants belong at
     * the end.
     */
    public enum LAST_STATE {
        STOPPED, FAILED, SUCCEEDED, SKIPPED, NONE
    }

    /**
     * The database assigns this key on insert, so the id stays null on a new instance until it has
     * been persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "jobExecutionStepId")
    private Long jobExecutionStepId;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "ServerHost")
    private String serverHost;

    @Basic
    @Column(name = "JobName")
    private String jobName;

    @Basic
    @Column(name = "Schedule")
    private String schedule;

    @Basic
    @Column(name = "Retention")
    private String retention;

    @Basic
    @Column(name = "StartDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime startDate;

    @Basic
    @Column(name = "EndDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime endDate;

    @Basic
    @Column(name = "Duration")
    private Long duration;

    @Basic
    @Column(name = "JobOptionsSummary")
    private String jobOptionsSummary;

    @Basic
    @Column(name = "Type")
    private Job.TYPE type;

    @Basic
    @Column(name = "CurrentState")
    private CURRENT_STATE currentState;

    @Basic
    @Column(name = "LastState")
    private LAST_STATE lastState;

    @Basic
    @Column(name = "Repository")
    private String repository;

    @Basic
    @Column(name = "SavepointSize")
    private Long savepointSize;

    @Basic
    @Column(name = "DataTransferred")
    private Long dataTransferred;

    @Column(name = "Created")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime created;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Each setter only assigns its field and returns this; nothing is validated, so nulls and
     * negative numbers are stored as given.
     */
    public JobExecutionStepLog setId(Long id) {
        this.id = id;
        return this;
    }

    public Long getJobExecutionStepId() {
        return this.jobExecutionStepId;
    }

    public JobExecutionStepLog setJobExecutionStepId(Long jobExecutionStepId) {
        this.jobExecutionStepId = jobExecutionStepId;
        return this;
    }

    /**
     * Satisfies Identifiable with the step's Name column, not with jobName.
     */
    @Override
    public String getName() {
        return name;
    }

    public JobExecutionStepLog setName(String name) {
        this.name = name;
        return this;
    }

    public String getServerHost() {
        return serverHost;
    }

    public JobExecutionStepLog setServerHost(String serverHost) {
        this.serverHost = serverHost;
        return this;
    }

    public String getJobName() {
        return this.jobName;
    }

    public JobExecutionStepLog setJobName(String jobName) {
        this.jobName = jobName;
        return this;
    }

    public String getSchedule() {
        return this.schedule;
    }

    public JobExecutionStepLog setSchedule(String schedule) {
        this.schedule = schedule;
        return this;
    }

    public String getRetention() {
        return this.retention;
    }

    public JobExecutionStepLog setRetention(String retention) {
        this.retention = retention;
        return this;
    }

    public DateTime getStartDate() {
        return this.startDate;
    }

    public JobExecutionStepLog setStartDate(DateTime startDate) {
        this.startDate = startDate;
        return this;
    }

    public DateTime getEndDate() {
        return this.endDate;
    }

    public JobExecutionStepLog setEndDate(DateTime endDate) {
        this.endDate = endDate;
        return this;
    }

    public Long getDuration() {
        return duration;
    }

    public JobExecutionStepLog setDuration(Long duration) {
        this.duration = duration;
        return this;
    }

    public String getJobOptionsSummary() {
        return this.jobOptionsSummary;
    }

    public JobExecutionStepLog setJobOptionsSummary(String jobOptionsSummary) {
        this.jobOptionsSummary = jobOptionsSummary;
        return this;
    }

    public Job.TYPE getType() {
        return this.type;
    }

    public JobExecutionStepLog setType(Job.TYPE type) {
        this.type = type;
        return this;
    }

    public CURRENT_STATE getCurrentState() {
        return this.currentState;
    }

    public JobExecutionStepLog setCurrentState(CURRENT_STATE currentState) {
        this.currentState = currentState;
        return this;
    }

    public LAST_STATE getLastState() {
        return this.lastState;
    }

    public JobExecutionStepLog setLastState(LAST_STATE lastState) {
        this.lastState = lastState;
        return this;
    }

    public String getRepository() {
        return this.repository;
    }

    public JobExecutionStepLog setRepository(String repository) {
        this.repository = repository;
        return this;
    }

    public Long getSavepointSize() {
        return this.savepointSize;
    }

    public JobExecutionStepLog setSavepointSize(Long savepointSize) {
        this.savepointSize = savepointSize;
        return this;
    }

    public Long getDataTransferred() {
        return this.dataTransferred;
    }

    public JobExecutionStepLog setDataTransferred(Long dataTransferred) {
        this.dataTransferred = dataTransferred;
        return this;
    }

    public DateTime getCreated() {
        return created;
    }

    public JobExecutionStepLog setCreated(DateTime created) {
        this.created = created;
        return this;
    }

    /**
     * Equals the name of the jobExecutionStepId field; a text reference like this is not checked
     * by the compiler, so it has to follow any rename of that field.
     */
    public static final String JOB_EXECUTION_STEP_ID = "jobExecutionStepId";
}
