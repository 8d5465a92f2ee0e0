/*
 * Returns replica states with an array of job ids; the nested STATE enum is the type
 * ReplicaStateDto.state holds.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CheckReplicationStateResponse {

    public enum STATE {
        NORMAL, FAILOVER
    }

    private ReplicaStateDto[] replicaStateDtos;
    private Long[] jobIds;
}
