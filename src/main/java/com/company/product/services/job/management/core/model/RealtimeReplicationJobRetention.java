/*
 * Persists the retention settings of a real-time replication job as value-and-unit pairs, with no
 * logic of its own. Each Integer is read together with the enum field that follows it, and every
 * column is nullable.
 */
package com.company.product.services.job.management.core.model;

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

/**
 * Retention settings of a real-time replication job: recovery point objective, journal size and
 * history limits.
 */
@Entity
@Table(name = "RealtimeReplicationJobRetention")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class RealtimeReplicationJobRetention {

    /**
     * This unit serves both the objective and its limit, so a value of 15 with MINUTE means
     * fifteen minutes.
     */
    public enum RECOVERY_POINT_OBJECTIVE_TYPE {
        SECOND, MINUTE, HOUR
    }

    public enum JOURNAL_SIZE_TYPE {
        GB, TB
    }

    public enum JOURNAL_HISTORY_TYPE {
        HOUR, DAY
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "RecoveryPointObjective", nullable = true)
    private Integer recoveryPointObjective;

    @Basic
    @Column(name = "RecoveryPointObjectiveType", nullable = true)
    private RECOVERY_POINT_OBJECTIVE_TYPE recoveryPointObjectiveType;

    /**
     * The limit has its own unit field, so the objective and the limit can use different units,
     * such as 30 SECOND and 2 HOUR.
     */
    @Basic
    @Column(name = "RecoveryPointObjectiveLimit", nullable = true)
    private Integer recoveryPointObjectiveLimit;

    @Basic
    @Column(name = "RecoveryPointObjectiveLimitType", nullable = true)
    private RECOVERY_POINT_OBJECTIVE_TYPE recoveryPointObjectiveLimitType;

    /**
     * This is boxed, so besides true and false it can be null when unset.
     */
    @Basic
    @Column(name = "FailJobIfRpoExceeds", nullable = true)
    private Boolean failJobIfRpoExceeds;

    /**
     * Paired with journalSizeLimitType, for example 500 with GB or 2 with TB.
     */
    @Basic
    @Column(name = "JournalSizeLimit", nullable = true)
    private Integer journalSizeLimit;

    @Basic
    @Column(name = "JournalSizeLimitType", nullable = true)
    private JOURNAL_SIZE_TYPE journalSizeLimitType;

    /**
     * Paired with journalHistoryLimitType, which is HOUR or DAY.
     */
    @Basic
    @Column(name = "JournalHistoryLimit", nullable = true)
    private Integer journalHistoryLimit;

    @Basic
    @Column(name = "JournalHistoryLimitType", nullable = true)
    private JOURNAL_HISTORY_TYPE journalHistoryLimitType;
}
