/*
 * Extends the common replica info with Nutanix details for search results: the replica name, its
 * cluster, storages and networks, its size in KB, the number of recovery points and when the last
 * one was made, the job count and the power state.
 */
package com.company.product.api.hypervisors.nutanix.globalsearch.dto.replica;

import com.company.product.api.services.globalsearch.dto.replica.ReplicaInfoDto;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * A Nutanix replica: its cluster, size (KB), recovery points and the jobs that use it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReplicaNutanixInfoDto extends ReplicaInfoDto {
    private String name;
    private String cluster;
    private Collection<String> storages;
    private Collection<String> networks;
    private Long size;
    private Integer savePointCount;
    private DateTime lastCreatedSavePoint;
    private Integer jobCount;
    private Boolean poweredOn;
}
