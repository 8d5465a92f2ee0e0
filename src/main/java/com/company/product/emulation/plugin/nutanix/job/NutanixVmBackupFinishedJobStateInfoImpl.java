/*
 * Holds the outcome of a finished backup job as a fixed set of values read back through the
 * VmBackupFinishedJobStateInfo getters. One constructor records only a job state, leaving the
 * backup object and savepoint array null and both sizes zero. The other records a full result and
 * always sets the state to SUCCEEDED.
 */
package com.company.product.emulation.plugin.nutanix.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;

public class NutanixVmBackupFinishedJobStateInfoImpl implements VmBackupFinishedJobStateInfo {
    private NutanixPluginBackupObject bo;
    private long copied;
    private long copiedUncompressed;
    private String[] spUuid;
    private Job.JobState state;

    /**
     * Used for outcomes without a result; getBackupObject and getSavepointUuid then return null.
     */
    public NutanixVmBackupFinishedJobStateInfoImpl(Job.JobState state) {
        this.state = state;
    }

    public NutanixVmBackupFinishedJobStateInfoImpl(NutanixPluginBackupObject bo, long copied, long copiedUncompressed, String[] spUuid) {
        this.bo = bo;
        this.copied = copied;
        this.copiedUncompressed = copiedUncompressed;
        this.spUuid = spUuid;
        this.state = Job.JobState.SUCCEEDED;
    }

    @Override
    public NutanixPluginBackupObject getBackupObject() {
        return bo;
    }

    public long getTotalCopied() {
        return copied;
    }

    public long getTotalCopiedUncompressed() {
        return copiedUncompressed;
    }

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
