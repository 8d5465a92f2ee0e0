/*
 * Holds the outcome of an emulated AHV VM recovery as set at construction: job state, state
 * message, and the compressed and uncompressed byte totals, each returned unchanged by its getter.
 */
package com.company.product.emulation.plugin.nutanix.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.vm.VmRecoveryFinishedJobStateInfo;

/**
 * Result of an emulated AHV VM recovery.
 */
public class NutanixVmRecoveryFinishedJobStateInfoImpl implements VmRecoveryFinishedJobStateInfo {
    /**
     * Bytes copied as counted by the emulated copy; totalUncompressed is its uncompressed
     * counterpart.
     */
    private final long total;
    private final long totalUncompressed;
    private final Job.JobState state;
    private final String msg;

    public NutanixVmRecoveryFinishedJobStateInfoImpl(long total, long totalUncompressed, Job.JobState state, String stateMsg) {
        this.total = total;
        this.totalUncompressed = totalUncompressed;
        this.state = state;
        this.msg = stateMsg;
    }

    @Override
    public Job.JobState getState() {
        return state;
    }

    @Override
    public String getStateMessage() {
        return msg;
    }

    @Override
    public long getTotalCopied() {
        return total;
    }

    @Override
    public long getTotalCopiedUncompressed() {
        return totalUncompressed;
    }
}
