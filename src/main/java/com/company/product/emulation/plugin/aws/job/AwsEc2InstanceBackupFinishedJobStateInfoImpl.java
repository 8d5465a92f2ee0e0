/*
 * Holds the outcome of an EC2 instance backup. The state-only constructor leaves the backup object
 * and savepoint array null and both totals at 0, while the full constructor always records
 * SUCCEEDED.
 */
package com.company.product.emulation.plugin.aws.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;

public class AwsEc2InstanceBackupFinishedJobStateInfoImpl implements VmBackupFinishedJobStateInfo{

    private AwsPluginBackupObject bo;

    private long copied;

    private long copiedUncompressed;

    private String[] spUuid;

    private Job.JobState state;

    /**
     * Use this for results without data, for example a failed state.
     */
    public AwsEc2InstanceBackupFinishedJobStateInfoImpl(Job.JobState state) {
        this.state = state;
    }

    /**
     * The state is fixed to SUCCEEDED whatever the other arguments are.
     */
    public AwsEc2InstanceBackupFinishedJobStateInfoImpl(AwsPluginBackupObject bo, long copied, long copiedUncompressed, String[] spUuid) {
        this.bo = bo;
        this.copied = copied;
        this.copiedUncompressed = copiedUncompressed;
        this.spUuid = spUuid;
        this.state = Job.JobState.SUCCEEDED;
    }

    @Override
    public AwsPluginBackupObject getBackupObject() {
        return bo;
    }

    public long getTotalCopied() {
        return copied;
    }

    public long getTotalCopiedUncompressed() {
        return copiedUncompressed;
    }

    /**
     * The stored array itself is returned, so a caller's changes show up in later calls.
     */
    public String[] getSavepointUuid() {
        return spUuid;
    }

    @Override
    public Job.JobState getState() {
        return state;
    }

    /**
     * The message is always the empty string, for either constructor.
     */
    public String getStateMessage() {
        return "";
    }
}
