/*
 * Maps the single self-backup settings row to the SelfBackupOptions table through field access.
 * Lombok generates getters and chainable setters that return the entity. The default creation
 * fills the row once, and the schedule reload reads its schedule string and last run attempt to
 * register the scheduler entry.
 */
package com.company.product.services.selfbackup.core.model;


import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * The settings of the management server's backup of itself; there is one row. The schedule is
 * kept as a daily schedule string (see ScheduleUtils), the retention as the number of self-backups
 * kept on each target. The protection password column is encrypted.
 */
@Entity
@Table(name = "SelfBackupOptions")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class SelfBackupOptions {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * An empty value makes the schedule reload register nothing.
     */
    @Basic
    @Column(name = "Schedule", nullable = false)
    private String schedule;

    /**
     * Boxed but non-null in the column, so it must be set before saving; the default creation
     * stores false.
     */
    @Basic
    @Column(name = "AllRepositories", nullable = false)
    private Boolean allRepositories;

    @Basic
    @Column(name = "Retention", nullable = false)
    private Integer retention;

    /**
     * Null is allowed, and it is what the default settings store.
     */
    @Basic
    @Column(name = "protectionPassword", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String protectionPassword;

    @Basic
    @Column(name = "IncludeFileIndexingData", nullable = false)
    private Boolean includeFileIndexingData;

    /**
     * When the schedule last started a self-backup; the schedule counts from it.
     */
    @Column(name = "LastScheduledRunAttempt")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastScheduledRunAttempt;

}
