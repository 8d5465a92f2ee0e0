/*
 * Holds the result of an emulated Hyper-V backup recovery: compressed and uncompressed byte
 * totals, the job state, and either a state message or the recovered VM, all fixed at
 * construction.
 */
package com.company.product.emulation.plugin.hyperv.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;

public class HypervBackupRecoveryFinishedJobStateInfoImpl implements BackupRecoveryFinishedJobStateInfo {
    private String msg;
    private Job.JobState state;
    private JobObjectInfo vm;
    private long total;
    private long totalUncompressed;

    /**
     * The message form leaves vm null, so getRecoveredVmIdentifier returns null for results built
     * this way.
     */
    public HypervBackupRecoveryFinishedJobStateInfoImpl(long total, long totalUncompressed, Job.JobState state, String stateMsg) {
        this.total = total;
        this.totalUncompressed = totalUncompressed;
        this.msg = stateMsg;
        this.state = state;
    }

    /**
     * The VM form sets the message to an empty string rather than null, so getStateMessage returns
     * "" for results built this way.
     */
    public HypervBackupRecoveryFinishedJobStateInfoImpl(long total, long totalUncompressed, Job.JobState state, JobObjectInfo vm) {
        this.total = total;
        this.totalUncompressed = totalUncompressed;
        this.msg = "";
        this.state = state;
        this.vm = vm;
    }

    @Override
    public Job.JobState getState() {
        return state;
    }

    public String getStateMessage() {
        return msg;
    }

    @Override
    public String getRecoveredVmIdentifier() {
        // The null check covers results built with the message constructor.
        return vm == null ? null : vm.getIdentifier();
    }

    public long getTotalCopied() {
        return total;
    }

    public long getTotalCopiedUncompressed() {
        return totalUncompressed;
    }

}
