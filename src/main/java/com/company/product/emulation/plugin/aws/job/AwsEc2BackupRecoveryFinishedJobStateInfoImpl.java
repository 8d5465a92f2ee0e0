/*
 * Holds the outcome of an EC2 backup recovery: the recovered instance id, the copied and
 * uncompressed byte totals, and the final state and message. All of these are set once in the
 * constructor and have no setters.
 */
package com.company.product.emulation.plugin.aws.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2BackupRecoveryFinishedJobStateInfo;

public class AwsEc2BackupRecoveryFinishedJobStateInfoImpl implements AwsEc2BackupRecoveryFinishedJobStateInfo{

    private String recoveredInstanceId;

    private long totalCopied;

    private long totalCopiedUncompressed;

    private Job.JobState state;

    private String stateMessage;

    /**
     * total and totalUncompressed become totalCopied and totalCopiedUncompressed, and every
     * argument is stored as given, including null.
     */
    public AwsEc2BackupRecoveryFinishedJobStateInfoImpl(String recoveredInstanceId, long total, long totalUncompressed, Job.JobState state, String stateMessage) {
        this.recoveredInstanceId = recoveredInstanceId;
        this.totalCopied = total;
        this.totalCopiedUncompressed = totalUncompressed;
        this.state = state;
        this.stateMessage = stateMessage;
    }

    public long getTotalCopied() {
        return totalCopied;
    }

    public long getTotalCopiedUncompressed() {
        return totalCopiedUncompressed;
    }

    @Override
    public Job.JobState getState() {
        return state;
    }

    public String getStateMessage() {
        return stateMessage;
    }

    @Override
    public String getRecoveredInstanceId() {
        return recoveredInstanceId;
    }
}
