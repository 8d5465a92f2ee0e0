/*
 * JPA entity for one row of SiteRecoveryActionExecutions: the run of one site recovery action
 * inside a job execution, with its position, progress, state, and start and finish times. Lombok
 * generates getters and chained setters that return the entity. Hibernate keeps the entity in its
 * second-level cache with read-write concurrency. STATE decides whether the run has ended.
 */
package com.company.product.services.job.siteRecoveryActionExecution.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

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
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Run of one site recovery action within a job execution.
 */
@Entity
@Table(name = "SiteRecoveryActionExecutions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryActionExecution implements Identifiable {

    /**
     * Assigned by the database identity column on insert, so it stays null until the entity is
     * persisted and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Required and loaded lazily, so reading it outside an open Hibernate session can fail with a
     * lazy-initialization error.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "JobExecutionId", nullable = false)
    private JobExecution jobExecution;

    @Basic
    @Column(name = "ActionUuid", nullable = true)
    private String actionUuid;

    @Basic
    @Column(name = "ActionType", nullable = true)
    private SiteRecoveryAction.TYPE actionType;

    @Basic
    @Column(name = "ActionPosition", nullable = true)
    private Integer actionPosition;

    @Basic
    @Column(name = "Progress", nullable = true)
    private Integer progress;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    /**
     * Converted by the named Hibernate user type instead of the default date mapping; the same
     * type is used for finished.
     */
    @Column(name = "Started")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime started;

    @Column(name = "Finished")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finished;

    /**
     * WAITING and RUNNING are the only non-terminal states; the other four end the run.
     */
    public enum STATE {
        WAITING, RUNNING, SUCCEEDED, FAILED, STOPPED, SKIPPED;

        public boolean isTerminal() {
            return isTerminal(this);
        }

        /**
         * A null state gives false, because null matches none of the terminal constants.
         */
        public static boolean isTerminal(STATE state) {
            return state == SUCCEEDED || state == FAILED || state == STOPPED || state == SKIPPED;
        }
    }

    /**
     * The identifiable name is the action UUID, which the column allows to be null, so the name
     * can be null.
     */
    @Override
    public String getName() {
        return actionUuid;
    }
}
