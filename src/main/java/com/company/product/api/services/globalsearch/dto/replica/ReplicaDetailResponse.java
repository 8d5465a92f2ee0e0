/*
 * Pairs a list of JobItemDto jobs with a ReplicaInfoDto in the AbstractDetailResponse shape.
 * ReplicaInfoDto declares no fields, so jobs carries this class's own data.
 */
package com.company.product.api.services.globalsearch.dto.replica;

import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ReplicaDetailResponse extends AbstractDetailResponse {
    private List<JobItemDto> jobs;
    private ReplicaInfoDto replicaInfo;
}
