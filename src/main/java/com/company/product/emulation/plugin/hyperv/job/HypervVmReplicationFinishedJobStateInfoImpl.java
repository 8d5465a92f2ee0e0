/*
 * Result of an emulated Hyper-V VM replication: extends a shared replication state class and
 * stores its own replica VM, savepoint UUIDs, copy totals, state and message, all set once in the
 * constructor and returned by the getters here.
 */
package com.company.product.emulation.plugin.hyperv.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.VmReplicationFinishedJobStateInfo;
import com.nakivo.nbr.controller.hyperv.replication.VmReplicationFinishedJobStateInfoImpl;

public class HypervVmReplicationFinishedJobStateInfoImpl extends VmReplicationFinishedJobStateInfoImpl implements VmReplicationFinishedJobStateInfo {
    private JobObjectInfo replica;
    private String[] savepointUuid;
    private long total;
    private long totalUncompressed;
    private Job.JobState state;
    private String stateMessage;

    /**
     * Every argument is stored as given, including nulls; the savepoint array is kept by
     * reference, so later changes by the caller appear in getSavepointUuid.
     */
    public HypervVmReplicationFinishedJobStateInfoImpl(JobObjectInfo replica, String[] savepointUuid, long total, long totalUncompressed, Job.JobState state, String stateMessage) {
        this.replica = replica;
        this.savepointUuid = savepointUuid;
        this.total = total;
        this.totalUncompressed = totalUncompressed;
        this.state = state;
        this.stateMessage = stateMessage;
    }

    public long getTotalCopied() {
        return total;
    }

    public long getTotalCopiedUncompressed() {
        return totalUncompressed;
    }

    public JobObjectInfo getReplicaVm() {
        return replica;
    }

    public String[] getSavepointUuid() {
        return savepointUuid;
    }

    /**
     * Answers from this class's own state field.
     */
    @Override
    public Job.JobState getState() {
        return state;
    }

    public String getStateMessage() {
        return stateMessage;
    }

}
