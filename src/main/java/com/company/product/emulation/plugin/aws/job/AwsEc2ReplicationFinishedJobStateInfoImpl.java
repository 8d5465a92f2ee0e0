/*
 * Holds the result of an EC2 replication: totals, state and message come from the constructor,
 * while the replica and AMI ids are always null and the savepoint list is always empty.
 */
package com.company.product.emulation.plugin.aws.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationFinishedJobStateInfo;

public class AwsEc2ReplicationFinishedJobStateInfoImpl implements AwsEc2ReplicationFinishedJobStateInfo{

    private String[] savepoints;

    private long totalCopied;

    private long totalCopiedUncompressed;

    private Job.JobState state;

    private String stateMessage;

    public AwsEc2ReplicationFinishedJobStateInfoImpl(long total, long totalUncompressed, Job.JobState state, String stateMessage) {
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

    public Job.JobState getState() {
        return state;
    }

    public String getStateMessage() {
        return stateMessage;
    }

    @Override
    public String getReplicaUuid() {
        // There is no field behind this, so it is always null.
        return null;
    }

    @Override
    public String getAmiId() {
        // This is always null as well.
        return null;
    }

    @Override
    public String[] getSavepointUuid() {
        // A new empty array is returned on each call, never null.
        return new String[0];
    }
}
