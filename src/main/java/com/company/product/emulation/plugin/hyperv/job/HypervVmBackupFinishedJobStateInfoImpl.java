/*
 * Carries the result of an emulated Hyper-V VM backup: the backup object, compressed and
 * uncompressed copy totals, savepoint UUIDs and the job state, with an empty state message in
 * every case.
 */
package com.company.product.emulation.plugin.hyperv.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;

public class HypervVmBackupFinishedJobStateInfoImpl implements VmBackupFinishedJobStateInfo {
    private HypervPluginBackupObject bo;
    private long copied;
    private long copiedUncompressed;
    private String[] spUuid;
    private Job.JobState state;

    /**
     * The state-only form leaves the backup object and savepoint array null and both totals at 0.
     */
    public HypervVmBackupFinishedJobStateInfoImpl(Job.JobState state) {
        this.state = state;
    }

    public HypervVmBackupFinishedJobStateInfoImpl(HypervPluginBackupObject bo, long copied, long copiedUncompressed, String[] spUuid) {
        this.bo = bo;
        this.copied = copied;
        this.copiedUncompressed = copiedUncompressed;
        this.spUuid = spUuid;
        // Supplying a backup object implies success; this constructor always reports SUCCEEDED.
        state = Job.JobState.SUCCEEDED;
    }

    @Override
    public HypervPluginBackupObject getBackupObject() {
        return bo;
    }

    public long getTotalCopied() {
        return copied;
    }

    public long getTotalCopiedUncompressed() {
        return copiedUncompressed;
    }

    /**
     * Returns the caller's array itself, so later changes to it show through.
     */
    public String[] getSavepointUuid() {
        return spUuid;
    }

    @Override
    public Job.JobState getState() {
        return state;
    }

    public String getStateMessage() {
        return "";
    }
}
