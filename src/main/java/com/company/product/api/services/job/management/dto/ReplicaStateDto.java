/*
 * Ties a source vid to its replica vid with a state from CheckReplicationStateResponse.STATE;
 * arrays of it travel in that response.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Replication state of one replica: normal, or failed over to the replica.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReplicaStateDto {
    private String sourceVid;
    private String replicaVid;
    private CheckReplicationStateResponse.STATE state;
}
