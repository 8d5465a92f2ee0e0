/*
 * Returns the summary counts of a job group; every field is primitive, so an unset count reads 0
 * rather than null.
 */
package com.company.product.api.services.job.jobStatistic.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobStatisticResponse {
    private long failCount;
    private int issueAlarmCount;
    private long runningCount;
    private long stopCount;
    private long successCount;
    private int totalJob;
}
