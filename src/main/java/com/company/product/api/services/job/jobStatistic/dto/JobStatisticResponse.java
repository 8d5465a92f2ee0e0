package com.company.product.api.services.job.jobStatistic.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobStatisticResponse {
    private String blockingJobs;
    private String message;
    private boolean canMerge;
    private long failCount;
    private int issueAlarmCount;
    private long runningCount;
    private long stopCount;
    private Integer successCount;
    private int totalJob;
}
