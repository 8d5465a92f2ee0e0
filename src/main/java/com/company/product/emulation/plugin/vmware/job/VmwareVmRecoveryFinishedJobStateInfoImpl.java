/*
 * Records a finished VM recovery job's copied totals, state and message. The single constructor
 * sets all of them, and this class never changes them afterwards.
 */
package com.company.product.emulation.plugin.vmware.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryFinishedJobStateInfo;

public class VmwareVmRecoveryFinishedJobStateInfoImpl implements
        VmRecoveryFinishedJobStateInfo {
    private long total;
    private long totalUncompressed;
    private String msg;
    private Job.JobState state;

    /**
     * The message is stored as given, so a null argument makes getStateMessage return null.
     */
    public VmwareVmRecoveryFinishedJobStateInfoImpl(long total,
            long totalUncompressed, Job.JobState state, String msg) {
        this.total = total;
        this.totalUncompressed = totalUncompressed;
        this.msg = msg;
        this.state = state;
    }

    @Override
    public Job.JobState getState() {
        return this.state;
    }

    public String getStateMessage() {
        return this.msg;
    }

    public long getTotalCopied() {
        return this.total;
    }

    public long getTotalCopiedUncompressed() {
        return this.totalUncompressed;
    }
}
