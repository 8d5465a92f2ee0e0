/*
 * JPA entity holding the counters and totals for one job execution, with field access and a
 * read-write cache. Every numeric counter starts at zero, either in its field initialiser or in
 * the constructor, so a fresh summary already satisfies its non-null columns. Two ordered element
 * collections record the ids of the source and target remote nodes, each in its own join table
 * with a list-index column. The running-VM count and the compression ratio are not stored; they
 * are computed from the other counters on each read.
 */
package com.company.product.services.job.jobExecution.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "JobExecutionSummary")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class JobExecutionSummary {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    /**
     * Transferred byte totals start at zero; getCompressionRatio divides by the uncompressed
     * total, so both should be set together.
     */
    @Basic
    @Column(name = "dataTransferred", nullable = false)
    private Long dataTransferred = 0l;

    @Basic
    @Column(name = "dataTransferredUncompressed", nullable = false)
    private Long dataTransferredUncompressed = 0l;

    @Basic
    @Column(name = "duration", nullable = false)
    private Long duration;

    @Basic
    @Column(name = "speed", nullable = false)
    private Long speed;

    /**
     * Defaults to true, so a summary counts as a scheduled run unless setScheduledRun(false) is
     * called.
     */
    @Basic
    @Column(name = "scheduledRun", nullable = false)
    private Boolean scheduledRun = true;

    /**
     * No field initialiser; the constructor sets it to zero.
     */
    @Basic
    @Column(name = "vmWaitingCount", nullable = false)
    private Integer vmWaitingCount;

    /**
     * Planned, ok, stopped, failed and skipped counts start at zero and feed getVmRunningCount,
     * which goes negative if the finished and waiting counts add up to more than vmPlannedCount.
     */
    @Basic
    @Column(name = "vmPlannedCount", nullable = false)
    private Integer vmPlannedCount = 0;

    @Basic
    @Column(name = "vmOkCount", nullable = false)
    private Integer vmOkCount = 0;

    @Basic
    @Column(name = "vmStoppedCount", nullable = false)
    private Integer vmStoppedCount = 0;

    @Basic
    @Column(name = "vmFailedCount", nullable = false)
    private Integer vmFailedCount = 0;

    @Basic
    @Column(name = "vmSkippedCount", nullable = false)
    private Integer vmSkippedCount = 0;

    @Basic
    @Column(name = "ScheduleName", nullable = true)
    private String scheduleName;

    /**
     * Ids of source remote nodes which were used during transfer.
     */
    @ElementCollection
    @CollectionTable(name = "JobExecutionSummaryToSourceRemoteNodes", joinColumns = @JoinColumn(name = "JESid"))
    @Column(name = "SourceRnId")
    @OrderColumn
    private List<Long> usedSourceNodes;

    /**
     * Ids of target remote nodes which were used during transfer.
     */
    @ElementCollection
    @CollectionTable(name = "JobExecutionSummaryToTargetRemoteNodes", joinColumns = @JoinColumn(name = "JESid"))
    @Column(name = "SourceRnId")
    @OrderColumn
    private List<Long> usedTargetNodes;

    /**
     * Sets the counters that lack initialisers and creates both node lists, so a new summary
     * returns empty mutable lists rather than null from getUsedSourceNodes and getUsedTargetNodes.
     */
    public JobExecutionSummary() {
        vmWaitingCount = 0;
        progress = 0;
        duration = 0l;
        speed = 0l;
        usedSourceNodes = new ArrayList<>(2);
        usedTargetNodes = new ArrayList<>(2);
    }

    public Long getDataTransferredUncompressed() {
        return dataTransferredUncompressed;
    }

    public JobExecutionSummary setDataTransferredUncompressed(Long dataTransferredUncompressed) {
        this.dataTransferredUncompressed = dataTransferredUncompressed;
        return this;
    }

    /**
     * Returns the field itself, not a copy, so ids added to this list are saved with the summary.
     */
    public List<Long> getUsedSourceNodes() {
        return usedSourceNodes;
    }

    public List<Long> getUsedTargetNodes() {
        return usedTargetNodes;
    }

    public Long getDuration() {
        return duration;
    }

    public JobExecutionSummary setDuration(Long duration) {
        this.duration = duration;
        return this;
    }

    public Long getId() {
        return id;
    }

    public Integer getVmPlannedCount() {
        return vmPlannedCount;
    }

    public JobExecutionSummary setVmPlannedCount(Integer vmPlannedCount) {
        this.vmPlannedCount = vmPlannedCount;
        return this;
    }

    public Long getSpeed() {
        return speed;
    }

    /**
     * Returns void, unlike most setters here, so it cannot be chained.
     */
    public void setSpeed(Long speed) {
        this.speed = speed;
    }

    public Integer getVmOkCount() {
        return vmOkCount;
    }

    public JobExecutionSummary setVmOkCount(Integer vmOkCount) {
        this.vmOkCount = vmOkCount;
        return this;
    }

    public Integer getProgress() {
        return progress;
    }

    public JobExecutionSummary setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public Integer getVmStoppedCount() {
        return vmStoppedCount;
    }

    public JobExecutionSummary setVmStoppedCount(Integer vmStoppedCount) {
        this.vmStoppedCount = vmStoppedCount;
        return this;
    }

    public Integer getVmFailedCount() {
        return vmFailedCount;
    }

    public JobExecutionSummary setVmFailedCount(Integer vmFailedCount) {
        this.vmFailedCount = vmFailedCount;
        return this;
    }

    public Integer getVmSkippedCount() {
        return vmSkippedCount;
    }

    public JobExecutionSummary setVmSkippedCount(Integer vmSkippedCount) {
        this.vmSkippedCount = vmSkippedCount;
        return this;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDataTransferred() {
        return dataTransferred;
    }

    public JobExecutionSummary setDataTransferred(Long dataTransferred) {
        this.dataTransferred = dataTransferred;
        return this;
    }

    public Boolean getScheduledRun() {
        return scheduledRun;
    }

    public JobExecutionSummary setScheduledRun(Boolean scheduledRun) {
        this.scheduledRun = scheduledRun;
        return this;
    }

    public Integer getVmWaitingCount() {
        return vmWaitingCount;
    }

    public JobExecutionSummary setVmWaitingCount(Integer vmWaitingCount) {
        this.vmWaitingCount = vmWaitingCount;
        return this;
    }

    /**
     * Running is whatever is planned but not yet ok, failed, skipped, stopped or waiting. Example:
     * planned 10, ok 3, failed 1, skipped 0, stopped 0, waiting 2 gives 4. Auto-unboxing throws
     * NullPointerException if any of these counters has been set to null.
     */
    public int getVmRunningCount() {
        return vmPlannedCount - vmOkCount - vmFailedCount - vmSkippedCount -
                vmStoppedCount - vmWaitingCount;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public JobExecutionSummary setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
        return this;
    }

    /**
     * {@link JobExecutionSummary#dataTransferredUncompressed} and {@link JobExecutionSummary#dataTransferred}
     * should be correctly set
     *
     * @return compression ratio in %
     */
    public int getCompressionRatio() {
        // Returns 0 when either total is null or the uncompressed total is 0. Otherwise it takes
        // the share sent, dataTransferred*100/uncompressed with long division, subtracts it from
        // 100 and multiplies by 100. Example: transferred 40, uncompressed 100 gives 40, then 60,
        // then 6000; transferred 1, uncompressed 3 truncates to 33, then 67, then 6700.
        return (this.dataTransferredUncompressed == null || this.dataTransferred == null
                || this.dataTransferredUncompressed == 0) ? 0 :
                (int) (100 * (100 - this.dataTransferred * 100 / this.dataTransferredUncompressed));
    }

    @Override
    public String toString() {
        return "JSE id=" + id + ", scheduledRun=" + scheduledRun + ", scheduleName=" + scheduleName;
    }
}
