package com.company.product.api.services.job.summary.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class DataCopyReportDto {
    private String averageSpeedReports;
    private String dailyMode;
    private boolean dataCopyFinished;
    private boolean dataCopyInProgress;
    private boolean dataCopyStarting;
    private DateTime jobStartTime;
    private String jobType;
    private String transferredDataReports;
    private String vid;
}
