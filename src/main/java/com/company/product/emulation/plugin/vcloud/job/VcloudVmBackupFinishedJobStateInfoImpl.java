/*
 * Carries the result of a VM backup job: on success the backup object, copied byte counts and
 * savepoint UUIDs, otherwise only a job state. Values are fixed at construction, and the state
 * message is always empty.
 */
package com.company.product.emulation.plugin.vcloud.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginBackupObject;

public class VcloudVmBackupFinishedJobStateInfoImpl implements VmBackupFinishedJobStateInfo {

    private VcloudPluginBackupObject bo;
    private long copied;
    private long copiedUncompressed;
    private String[] spUuid;
    private Job.JobState state;

    /**
     * Only the state is set; the backup object and UUID array stay null and both totals stay zero.
     */
    public VcloudVmBackupFinishedJobStateInfoImpl(Job.JobState state) {
        this.state = state;
    }
    
    /**
     * Success path: the state is always SUCCEEDED, whatever values are passed.
     */
    public VcloudVmBackupFinishedJobStateInfoImpl(VcloudPluginBackupObject bo, long copied, long copiedUncompressed, String[] spUuid) {
        this.bo = bo;
        this.copied = copied;
        this.copiedUncompressed = copiedUncompressed;
        this.spUuid = spUuid;
        this.state = Job.JobState.SUCCEEDED;
    }

    @Override
    public VcloudPluginBackupObject getBackupObject() {
        return this.bo;
    }

    public long getTotalCopied() {
        return this.copied;
    }

    public long getTotalCopiedUncompressed() {
        return this.copiedUncompressed;
    }

    /**
     * Returns the same array reference the constructor received, so changes to it are seen by both
     * sides.
     */
    public String[] getSavepointUuid() {
        return this.spUuid;
    }

    @Override
    public Job.JobState getState() {
        return this.state;
    }

    public String getStateMessage() {
        return "";
    }
}
