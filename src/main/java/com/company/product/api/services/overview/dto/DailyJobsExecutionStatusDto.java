/*
 * Counts job results of one date; totalJob is an int while the other counters are longs, all 0 by
 * default.
 */
package com.company.product.api.services.overview.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class DailyJobsExecutionStatusDto {
    private int totalJob;
    private long failCount;
    private long successCount;
    private long stopCount;
    private DateTime date;
    private long runningCount;
}
