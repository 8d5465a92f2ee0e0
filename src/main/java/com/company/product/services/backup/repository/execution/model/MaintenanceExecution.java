/*
 * JPA entity that records one maintenance run against a repository, with its kind, its state and
 * its added, started and finished times. Lombok generates getters and chained setters that return
 * this.
 */
package com.company.product.services.backup.repository.execution.model;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * One run of a repository maintenance: self-heal, backup verification or space reclaim.
 */
@Entity
@Table(name = "RepositoryMaintenanceExecutions")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class MaintenanceExecution implements Identifiable {

    /**
     * The kind of work the run performs.
     */
    public enum TYPE {
        SELF_HEAL,
        BACKUP_VERIFICATION,
        SPACE_RECLAIM
    }

    /**
     * Lifecycle of the run; SUCCEEDED and FAILED are the ends.
     */
    public enum STATE {
        CREATED,
        RUNNING,
        SUCCEEDED,
        FAILED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Loaded eagerly, so the repository is available on every execution fetched. Every execution
     * must point to a repository.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "BackupRepositoryId", nullable = false)
    private BackupRepository repository;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    /**
     * Stored through the custom Hibernate type named here, not as a native timestamp column.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Started")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime started;

    @Column(name = "Finished")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finished;
}
