/*
 * Wraps a JobInfoDto in the AbstractDetailResponse shape, like the group detail response.
 * setJobInfo returns this response.
 */
package com.company.product.api.services.globalsearch.dto.jobgroup.job;

import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.job.summary.dto.JobInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobDetailResponse extends AbstractDetailResponse {
    private JobInfoDto jobInfo;
}
