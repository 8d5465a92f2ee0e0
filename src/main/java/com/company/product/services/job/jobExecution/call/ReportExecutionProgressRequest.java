/*
 * Mutable, chainable carrier for one progress report about a JobExecution. It holds a progress
 * value, a planned object count, counts per JobExecutionStep state, compressed and uncompressed
 * transfer totals, and the ids of the source and target transporters used. Every field is a boxed
 * or collection type, so a field that was never set reads as null. Each setter stores its argument
 * as given and returns this.
 */
package com.company.product.services.job.jobExecution.call;

import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;

import java.util.Collection;
import java.util.Map;

public class ReportExecutionProgressRequest {
    private JobExecution jobExecution;
    /**
     * Boxed Integer, so it stays null unless setProgress is called.
     */
    private Integer progress;
    private Integer plannedJobObjects;
    /**
     * Maps each JobExecutionStep.STATE to an Integer count. The map is stored by reference, so
     * later changes made by the caller are visible through getStates.
     */
    private Map<JobExecutionStep.STATE, Integer> states;
    /**
     * The field is named separately from dataTransferredUncompressed; both are nullable Longs, and
     * nothing here relates one to the other.
     */
    private Long dataTransferred;
    private Long dataTransferredUncompressed;
    /**
     * Ids held as Longs. The collection is kept by reference, like usedTargetTransporters.
     */
    private Collection<Long> usedSourceTransporters;
    private Collection<Long> usedTargetTransporters;

    public JobExecution getJobExecution() {
        return jobExecution;
    }

    public ReportExecutionProgressRequest setJobExecution(JobExecution jobExecution) {
        this.jobExecution = jobExecution;
        return this;
    }

    public Map<JobExecutionStep.STATE, Integer> getStates() {
        return states;
    }

    public ReportExecutionProgressRequest setStates(Map<JobExecutionStep.STATE, Integer> states) {
        this.states = states;
        return this;
    }

    public Integer getProgress() {
        return progress;
    }

    public ReportExecutionProgressRequest setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public Long getDataTransferred() {
        return dataTransferred;
    }

    public ReportExecutionProgressRequest setDataTransferred(Long dataTransferred) {
        this.dataTransferred = dataTransferred;
        return this;
    }

    public Long getDataTransferredUncompressed() {
        return dataTransferredUncompressed;
    }

    public ReportExecutionProgressRequest setDataTransferredUncompressed(Long dataTransferredUncompressed) {
        this.dataTransferredUncompressed = dataTransferredUncompressed;
        return this;
    }

    public Collection<Long> getUsedSourceTransporters() {
        return usedSourceTransporters;
    }

    public ReportExecutionProgressRequest setUsedSourceTransporters(Collection<Long> usedSourceTransporters) {
        this.usedSourceTransporters = usedSourceTransporters;
        return this;
    }

    public Collection<Long> getUsedTargetTransporters() {
        return usedTargetTransporters;
    }

    public ReportExecutionProgressRequest setUsedTargetTransporters(Collection<Long> usedTargetTransporters) {
        this.usedTargetTransporters = usedTargetTransporters;
        return this;
    }

    public Integer getPlannedJobObjects() {
        return plannedJobObjects;
    }

    public ReportExecutionProgressRequest setPlannedJobObjects(Integer plannedJobObjects) {
        this.plannedJobObjects = plannedJobObjects;
        return this;
    }
}
