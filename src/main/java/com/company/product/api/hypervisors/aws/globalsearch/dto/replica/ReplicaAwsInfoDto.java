/*
 * Extends the common replica info with AWS details for search results: the AMI name and region,
 * the number of recovery points and when the last one was made, the job count and the power state.
 */
package com.company.product.api.hypervisors.aws.globalsearch.dto.replica;

import com.company.product.api.services.globalsearch.dto.replica.ReplicaInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * A replica AMI: its region, recovery points and the jobs that use it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReplicaAwsInfoDto extends ReplicaInfoDto {
    private String name;
    private String region;
    private Integer savePointCount;
    private DateTime lastCreatedSavePoint;
    private Integer jobCount;
    private Boolean poweredOn;
}
