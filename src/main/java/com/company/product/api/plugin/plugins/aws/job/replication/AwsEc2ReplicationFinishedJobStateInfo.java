/*
 * Finished-state and data-transfer report of a replication run. The savepoint getter returns an
 * array, so one run can report several savepoint ids.
 */
package com.company.product.api.plugin.plugins.aws.job.replication;

import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Last report of an EC2 replication: the replica instance, the image it was made from and the new savepoints.
 */
public interface AwsEc2ReplicationFinishedJobStateInfo extends FinishedJobStateInfo, DataTransferInfo {

    String getReplicaUuid();

    String getAmiId();

    String[] getSavepointUuid();
}
