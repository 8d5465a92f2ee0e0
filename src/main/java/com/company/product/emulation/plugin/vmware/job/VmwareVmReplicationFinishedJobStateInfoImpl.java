/*
 * Records the outcome of a finished VM replication job: the replica VM info, savepoint UUIDs,
 * copied totals, state and state message, all set once in the constructor. It extends a
 * controller-side replication result class and implements the plugin-facing interface, and its
 * getters return the fields declared here.
 */
package com.company.product.emulation.plugin.vmware.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.VmReplicationFinishedJobStateInfo;
import com.nakivo.nbr.controller.vmware.replication.VmReplicationFinishedJobStateInfoImpl;

public class VmwareVmReplicationFinishedJobStateInfoImpl extends VmReplicationFinishedJobStateInfoImpl implements
        VmReplicationFinishedJobStateInfo {
    private JobObjectInfo replica;
    private String[] savepointUuid;
    private long total;
    private long totalUncompressed;
    private Job.JobState state;
    private String stateMessage;

    /**
     * All six values are stored as given, with no checks, so a null replica, savepointUuid or
     * stateMessage passes straight through to the getters.
     */
    public VmwareVmReplicationFinishedJobStateInfoImpl(JobObjectInfo replica,
            String[] savepointUuid, long total, long totalUncompressed,
            Job.JobState state, String stateMessage) {
        this.replica = replica;
        this.savepointUuid = savepointUuid;
        this.total = total;
        this.totalUncompressed = totalUncompressed;
        this.state = state;
        this.stateMessage = stateMessage;
    }

    public long getTotalCopied() {
        return this.total;
    }

    public long getTotalCopiedUncompressed() {
        return this.totalUncompressed;
    }

    public JobObjectInfo getReplicaVm() {
        return this.replica;
    }

    /**
     * Returns the array passed to the constructor, not a copy.
     */
    public String[] getSavepointUuid() {
        return this.savepointUuid;
    }

    @Override
    public Job.JobState getState() {
        return this.state;
    }

    public String getStateMessage() {
        return this.stateMessage;
    }
}
