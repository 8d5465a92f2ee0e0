/*
 * Stand-in for the maker's controller library, the production plugin implementation that commands
 * other machines. It is not rebuilt here: only the members this project calls, so that the
 * production factory and its users compile and run; what needs the library's remote work is
 * refused.
 */
package com.nakivo.nbr.controller.vmware.replication;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.VmReplicationFinishedJobStateInfo;

import org.joda.time.DateTime;

/**
 * Finished state of a VM replication as the library reports it: the replica, its new savepoints
 * and when the source snapshot was taken.
 */
public class VmReplicationFinishedJobStateInfoImpl implements VmReplicationFinishedJobStateInfo {

    private JobObjectInfo replicaVm;
    private String[] savepointUuid;
    private DateTime createdSnapshotTime;
    private long totalCopied;
    private long totalCopiedUncompressed;
    private Job.JobState state;
    private String stateMessage;

    public JobObjectInfo getReplicaVm() {
        return replicaVm;
    }

    public String[] getSavepointUuid() {
        return savepointUuid;
    }

    public DateTime getCreatedSnapshotTime() {
        return createdSnapshotTime;
    }

    @Override
    public long getTotalCopied() {
        return totalCopied;
    }

    @Override
    public long getTotalCopiedUncompressed() {
        return totalCopiedUncompressed;
    }

    @Override
    public Job.JobState getState() {
        return state;
    }

    @Override
    public String getStateMessage() {
        return stateMessage;
    }
}
