/*
 * Final report of a replication run. It carries the copied byte totals, the replica VM's
 * identifier and name, and an array of savepoint uuids.
 */
package com.company.product.api.plugin.features.job.model;

import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

public interface VmReplicationFinishedJobStateInfo extends FinishedJobStateInfo, DataTransferInfo {

    JobObjectInfo getReplicaVm();

    String[] getSavepointUuid();
}
