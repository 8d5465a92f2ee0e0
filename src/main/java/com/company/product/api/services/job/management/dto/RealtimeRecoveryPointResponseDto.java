/*
 * Holds the recovery points of one replica vid with start and end times, a total count, a data
 * value and a file name; every field is a reference and may be null.
 */
package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RealtimeRecoveryPointResponseDto {
    private Long data;
    private String fileName;
    private List<RealtimeRecoveryPointDto> realtimeRecoveryPointDtoList;
    private Long endTime;
    private String replicaVid;
    private Long startTime;
    private Integer totalCount;
}
