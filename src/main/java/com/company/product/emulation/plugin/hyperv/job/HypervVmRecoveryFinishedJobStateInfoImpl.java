/*
 * Result of an emulated Hyper-V VM recovery, pairing the job state and message with compressed and
 * uncompressed byte totals; every value comes from the single constructor.
 */
package com.company.product.emulation.plugin.hyperv.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.vm.VmRecoveryFinishedJobStateInfo;

public class HypervVmRecoveryFinishedJobStateInfoImpl implements VmRecoveryFinishedJobStateInfo {
    private String msg;
    private Job.JobState state;
    private long total;
    private long totalUncompressed;

    /**
     * Both totals are stored as given, with no check tying the uncompressed total to the
     * compressed one, and a null message is returned as null.
     */
    public HypervVmRecoveryFinishedJobStateInfoImpl(long total, long totalUncompressed, Job.JobState state, String stateMsg) {
        this.total = total;
        this.totalUncompressed = totalUncompressed;
        this.msg = stateMsg;
        this.state = state;
    }

    @Override
    public Job.JobState getState() {
        return state;
    }

    public String getStateMessage() {
        return msg;
    }

    public long getTotalCopied() {
        return total;
    }

    public long getTotalCopiedUncompressed() {
        return totalUncompressed;
    }

}
