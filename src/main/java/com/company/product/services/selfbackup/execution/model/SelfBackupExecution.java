/*
 * Persists one self-backup run as a row of SelfBackupExecutions, with its state and its added,
 * started and finished times, each time stored through the PersistentDateTimeAsMillisLong
 * Hibernate type. Lombok generates the getters and chained setters, so every setter returns the
 * entity. The entity is kept in Hibernate's read-write second-level cache. getName returns a
 * translated label rather than a value of the row.
 */
package com.company.product.services.selfbackup.execution.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * One run of the self-backup, for the calendar: when it was added, started and finished, and how
 * it ended.
 */
@Entity
@Table(name = "SelfBackupExecutions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class SelfBackupExecution implements Identifiable {

    /**
     * Executions move from CREATED to RUNNING and end in STOPPED, FAILED or SUCCEEDED.
     */
    public enum STATE {
        CREATED, RUNNING, STOPPED, FAILED, SUCCEEDED
    }

    /**
     * Null until the row is inserted, when the database's identity column assigns it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    @Column(name = "added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "started")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime started;

    @Column(name = "finished")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finished;

    @Override
    public String getName() {
        // Every execution carries the same title, looked up in the current language on each call.
        return Lang.get("calendar.event.selfbackup.title");
    }
}
