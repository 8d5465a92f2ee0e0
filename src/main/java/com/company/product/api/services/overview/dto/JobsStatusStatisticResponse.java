/*
 * Lists job results per date with a flag saying whether any job has run yet.
 */
package com.company.product.api.services.overview.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobsStatusStatisticResponse {
    private List<DailyJobsExecutionStatusDto> list;
    private boolean hasJobAlreadyRun;
}
