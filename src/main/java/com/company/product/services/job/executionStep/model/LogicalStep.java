/*
 * Persists one stage of a job execution step, cached with read-write concurrency and given chained
 * accessors by Lombok. Each row points to its parent step, which owns the collection and removes
 * orphaned rows. The stage kind and state are stored as enum ordinals without an Enumerated
 * annotation, so the order of the constants is part of the stored data. The helpers tell whether
 * the stage is still active and whether its item counts feed the parent's counters.
 */
package com.company.product.services.job.executionStep.model;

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
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * One stage (initialization, transporter wait, data processing, ...) of a job execution step.
 */
@Entity
@Table(name = "LogicalSteps")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class LogicalStep implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Owning side of JobExecutionStep.logicalSteps: this column links the row to its parent and
     * must be set before saving.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "JobExecutionStepId", nullable = false)
    private JobExecutionStep jobExecutionStep;

    @Basic
    @Column(name = "Step", nullable = false)
    private STEP step;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    @Column(name = "Started")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime started;

    @Column(name = "Finished")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finished;

    @Basic
    @Column(name = "ProcessedItem", nullable = true)
    private Long processedItem;

    @Basic
    @Column(name = "NewProcessedItem", nullable = true)
    private Long newProcessedItem;

    /**
     * Stages of an execution step. The flag tells whether the items a stage processes count
     * towards the processed items of its execution step.
     */
    public enum STEP {
        /**
         * Stored by ordinal, so inserting or reordering constants changes what existing rows mean.
         */
        INIT(false),
        WAIT_FOR_TRANSPORTER(false),
        CALCULATING_OBJECT_SIZE(false),
        MAILBOX_BACKUP_USER_DATA(false),
        MAILBOX_BACKUP_FOLDER_STRUCTURE(false),
        GROUP_BACKUP_CONVERSATION_STRUCTURE(false),
        /**
         * Only the content stages are true: for a mailbox, processed items count from
         * MAILBOX_BACKUP_PROCESS_CONTENT but not from MAILBOX_BACKUP_ATTACHMENT or the structure
         * stages.
         */
        MAILBOX_BACKUP_PROCESS_CONTENT(true),
        MAILBOX_BACKUP_ATTACHMENT(false),
        ONEDRIVE_BACKUP_DRIVE_METADATA(false),
        ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT(true),
        TEAM_BACKUP_METADATA(false),
        TEAM_BACKUP_ITEM_METADATA_AND_CONTENT(true),
        SHAREPOINT_BACKUP_SITE_METADATA(false),
        SHAREPOINT_BACKUP_LISTS_CONTENT(true),
        SHAREPOINT_BACKUP_DOCUMENT_LIBRARIES_CONTENT(true),
        APPLY_RETENTION_POLICY(false),
        COMPLETE(false);

        private final boolean processExecutionInfo;

        STEP(boolean processExecutionInfo) {
            this.processExecutionInfo = processExecutionInfo;
        }

        public boolean isProcessExecutionInfo() {
            return processExecutionInfo;
        }
    }

    /**
     * Unlike JobExecutionStep.STATE there is no CREATED; these values are also stored by ordinal.
     */
    public enum STATE {
        WAITING, RUNNING, SUCCEEDED, FAILED, STOPPED, SKIPPED
    }

    /**
     * No-argument constructor required by JPA to instantiate loaded rows.
     */
    public LogicalStep() {
    }

    public LogicalStep(STEP step, STATE state) {
        this.step = step;
        this.state = state;
    }

    @Override
    public String getName() {
        // Uses the constant name, or null while no stage kind is set.
        return step == null ? null : step.name();
    }

    /**
     * Whether the step is still waiting or running.
     */
    public boolean isNotFinishState() {
        // SUCCEEDED, FAILED, STOPPED, SKIPPED and a null state all count as finished.
        return state == STATE.WAITING || state == STATE.RUNNING;
    }

    public boolean isRunning() {
        return state == STATE.RUNNING;
    }

    /**
     * Whether the item counters of this step count towards the counters of its execution step.
     */
    public boolean isProcessExecutionInfo() {
        // A stage without a kind never contributes.
        return step != null && step.isProcessExecutionInfo();
    }
}
