/*
 * Stand-in for the maker's controller library, the production plugin implementation that commands
 * other machines. It is not rebuilt here: only the members this project calls, so that the
 * production factory and its users compile and run; what needs the library's remote work is
 * refused.
 */
package com.nakivo.nbr.controller.vmware.replication;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;

import org.joda.time.DateTime;

/**
 * State of a real-time replication run as the library reports it.
 */
public class VmRealtimeReplicationJobStateInfoImpl {

    private JobObjectInfo replicaVm;
    private String[] savepointUuid;
    private DateTime createdSnapshotTime;

    public JobObjectInfo getReplicaVm() {
        return replicaVm;
    }

    public String[] getSavepointUuid() {
        return savepointUuid;
    }

    public DateTime getCreatedSnapshotTime() {
        return createdSnapshotTime;
    }
}
