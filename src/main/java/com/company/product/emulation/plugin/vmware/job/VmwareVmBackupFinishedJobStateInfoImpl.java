/*
 * Carries the result of a finished VM backup job: the backup object, copied totals, savepoint
 * UUIDs and job state. The one-argument constructor records only a state, which leaves bo and
 * spUuid null and both totals zero. The four-argument constructor always marks the job SUCCEEDED.
 */
package com.company.product.emulation.plugin.vmware.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;

public class VmwareVmBackupFinishedJobStateInfoImpl implements
        VmBackupFinishedJobStateInfo {
    private VmwarePluginBackupObject bo;
    private long copied;
    private long copiedUncompressed;
    private String[] spUuid;
    private Job.JobState state;

    public VmwareVmBackupFinishedJobStateInfoImpl(Job.JobState state) {
        this.state = state;
    }

    public VmwareVmBackupFinishedJobStateInfoImpl(VmwarePluginBackupObject bo,
            long copied, long copiedUncompressed, String[] spUuid) {
        this.bo = bo;
        this.copied = copied;
        this.copiedUncompressed = copiedUncompressed;
        this.spUuid = spUuid;
        this.state = Job.JobState.SUCCEEDED;
    }

    @Override
    public VmwarePluginBackupObject getBackupObject() {
        return this.bo;
    }

    public long getTotalCopied() {
        return copied;
    }

    public long getTotalCopiedUncompressed() {
        return copiedUncompressed;
    }

    /**
     * Returns the stored array itself, so a caller that changes it also changes what this object
     * reports.
     */
    public String[] getSavepointUuid() {
        return this.spUuid;
    }

    @Override
    public Job.JobState getState() {
        return this.state;
    }

    /**
     * Always empty, whichever constructor was used, because this class keeps no message field.
     */
    public String getStateMessage() {
        return "";
    }
}
