/*
 * Persists one job execution step as a JPA entity, second-level cached with read-write
 * concurrency, with Lombok generating chained getters and setters. It belongs to one job and one
 * job execution and owns its ordered logical steps, which are saved and deleted with it. Its state
 * enums decide which steps are finished, and the helper methods derive success, the
 * failed-full-backup case and the elapsed time from the stored fields.
 */
package com.company.product.services.job.executionStep.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Processing of one source object in one job run: its state, counters and transfer statistics.
 */
@Entity
@Table(name = "JobExecutionSteps")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class JobExecutionStep implements Identifiable {

    /**
     * Assigned by the database identity column on insert, so it is null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Both parents are loaded lazily and are required columns; reading them from a detached step
     * outside an open session can fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "Job", nullable = false)
    private Job job;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "JobExecution", nullable = false)
    private JobExecution jobExecution;

    /**
     * Also serves as the step's name through getName, and must not be null.
     */
    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    /**
     * The enum columns here carry no Enumerated annotation, so JPA stores them by ordinal:
     * reordering or inserting constants in STATE, VERIFICATION_STATE or WAITING_REASON changes the
     * meaning of stored rows.
     */
    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    @Basic
    @Column(name = "VerificationState", nullable = true)
    private VERIFICATION_STATE verificationState;

    @Basic
    @Column(name = "VerificationScreenshotName", nullable = true)
    private String verificationScreenshotName;

    /**
     * Start, finish and waiting-start times go through the custom Hibernate type named here;
     * getTotalDuration reads started and finished.
     */
    @Column(name = "Started")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime started;

    @Column(name = "Finished")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finished;

    /**
     * Wait details: when the step began waiting, why, for which object VID and with what timeout;
     * all of them may be null.
     */
    @Column(name = "StartedWaiting")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime startedWaiting;

    @Basic
    @Column(name = "WaitingReason", nullable = true)
    private WAITING_REASON waitingReason;

    @Basic
    @Column(name = "WaitingForVid", nullable = true)
    private String waitingForVid;

    @Basic
    @Column(name = "WaitingTimeout", nullable = true)
    private Long waitingTimeout;

    @Basic
    @Column(name = "Progress", nullable = true)
    private Integer progress;

    @Basic
    @Column(name = "ProcessedItem", nullable = true)
    private Long processedItem;

    @Basic
    @Column(name = "NewProcessedItem", nullable = true)
    private Long newProcessedItem;

    @Basic
    @Column(name = "SkippedItemsCount", nullable = true)
    private Long skippedItemsCount;

    @Basic
    @Column(name = "Speed", nullable = true)
    private Long speed;

    @Basic
    @Column(name = "Duration", nullable = true)
    private Long duration;

    @Basic
    @Column(name = "DataTransferred", nullable = true)
    private Long dataTransferred;

    @Basic
    @Column(name = "DataTransferredUncompressed", nullable = true)
    private Long dataTransferredUncompressed;

    @Basic
    @Column(name = "DataTransferredLastRetry", nullable = true)
    private Long dataTransferredLastRetry;

    @Basic
    @Column(name = "DataTransferredUncompressedLastRetry", nullable = true)
    private Long dataTransferredUncompressedLastRetry;

    @Basic
    @Column(name = "BandwidthLimit", nullable = true)
    private Long bandwidthLimit;

    @Basic
    @Column(name = "FullBackup", nullable = true)
    private Boolean fullBackup;

    @Basic
    @Column(name = "ScheduleId", nullable = true)
    private Long scheduleId;

    @Basic
    @Column(name = "SourceTransporterHostVid", nullable = true)
    private String sourceTransporterHostVid;

    @Basic
    @Column(name = "TargetTransporterHostVid", nullable = true)
    private String targetTransporterHostVid;

    public enum STATE {
        CREATED, WAITING, RUNNING, STOPPED, FAILED, SUCCEEDED, SKIPPED;

        /**
         * Terminal states are exactly the four outcomes; CREATED, WAITING and RUNNING are not.
         */
        public boolean isTerminal() {
            return this == STOPPED || this == FAILED || this == SUCCEEDED || this == SKIPPED;
        }

        /**
         * Must stay the complement of isTerminal; a new array is built on each call, so callers
         * may change it.
         */
        public static STATE[] getNonTerminalStates() {
            return new STATE[]{CREATED, WAITING, RUNNING};
        }
    }

    public enum VERIFICATION_STATE {
        NONE, WAITING, RUNNING, SUCCEEDED, FAILED, SKIPPED, STOPPED;

        /**
         * NONE also counts as terminal, since only WAITING and RUNNING are excluded.
         */
        public boolean isTerminal() {
            return this != WAITING && this != RUNNING;
        }
    }

    public enum WAITING_REASON {
        TRANSPORTER, LOCK, BANDWIDTH, DRIVE_BUSY, TAPE_CARTRIDGE_BUSY, WAITING_INSERTED_TAPE, WAITING_NEW_TAPE
    }

    /**
     * Loaded eagerly with the step, kept in its own table keyed by step id and stored by enum
     * ordinal. The field starts empty so addTransporterMode works on a new instance, and the set
     * drops duplicate modes.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "JobExecutionStepTransporterModes", joinColumns = @JoinColumn(name = "JobExecutionStepId"))
    @Column(name = "TransporterMode")
    private Set<JobOptions.TRANSPORTER_MODE> transporterModes = new HashSet<>();

    /**
     * Saved, merged and removed with the step, and a logical step taken out of this list is
     * deleted; Hibernate orders it by Id ascending on load. The field is null until set or loaded,
     * which hasLogicalSteps allows for.
     */
    @OneToMany(mappedBy = "jobExecutionStep", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @org.hibernate.annotations.OrderBy(clause = "Id ASC")
    private List<LogicalStep> logicalSteps;

    @Override
    public String getName() {
        return sourceVid;
    }

    public void addTransporterMode(JobOptions.TRANSPORTER_MODE transporterMode) {
        transporterModes.add(transporterMode);
    }

    public boolean hasLogicalSteps() {
        return logicalSteps != null && !logicalSteps.isEmpty();
    }

    public boolean isSucceeded() {
        return state == STATE.SUCCEEDED;
    }

    /**
     * A failed full backup asks for the next run to take a full backup again.
     */
    public boolean isFailedWithFullBackup() {
        // Boolean.TRUE.equals treats a null fullBackup as false, so a failed step whose backup
        // kind is unknown does not count.
        return state == STATE.FAILED && Boolean.TRUE.equals(fullBackup);
    }

    /**
     * Milliseconds from the start of the step to its end, or to now while it runs; null before it
     * started.
     */
    public Long getTotalDuration() {
        // Example: started at 10:00:00 and finished at 10:00:05 gives 5000; with no finish the
        // current time is used, so the value grows while the step runs.
        if (started == null) {
            return null;
        }
        DateTime end = finished != null ? finished : DateTime.now();
        // Clamped at 0 so an end reading earlier than the start never gives a negative duration.
        return Math.max(0L, end.getMillis() - started.getMillis());
    }
}
