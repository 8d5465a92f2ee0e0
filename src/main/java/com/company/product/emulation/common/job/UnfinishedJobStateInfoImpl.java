/*
 * Holds a snapshot of an unfinished job: copied totals, progress, state and state message, set
 * once by the constructor and only read afterwards.
 */
package com.company.product.emulation.common.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.progress.UnfinishedJobStateInfo;

public class UnfinishedJobStateInfoImpl implements UnfinishedJobStateInfo {

    private Long total;
    private Long totalUncompressed;
    private Integer progress;
    private Job.JobState state;
    private String stateMessage;

    public UnfinishedJobStateInfoImpl(Long total, Long totalUncompressed, Integer progress, Job.JobState state, String stateMessage) {
        this.total = total;
        this.totalUncompressed = totalUncompressed;
        this.progress = progress;
        this.state = state;
        this.stateMessage = stateMessage;
    }

    public Integer getProgress() {
        return progress;
    }

    public Job.JobState getState() {
        return state;
    }

    public String getStateMessage() {
        return stateMessage;
    }

    /**
     * Unboxes the stored Long into a primitive, so a null total from the constructor throws
     * NullPointerException here, not at construction; getTotalCopiedUncompressed behaves the same
     * way.
     */
    public long getTotalCopied() {
        return total;
    }

    public long getTotalCopiedUncompressed() {
        return totalUncompressed;
    }
}
