/*
 * Data copy chart data, filled through chained setters. The three phase flags are separate fields,
 * so nothing here stops more than one from being set. dailyMode switches the series between
 * per-day and per-run points.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * Data copy charts of a job or group: amounts copied and average speeds, either per run, per day
 * or live.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DataCopyReportDto {
    private String vid;
    private boolean dataCopyStarting;
    private boolean dataCopyInProgress;
    private boolean dataCopyFinished;
    private boolean dailyMode;
    private DateTime jobStartTime;
    private ApiConstants.JOB_TYPE jobType;
    /**
     * Two series of ObservationDto, one for amounts copied and one for average speeds.
     */
    private List<ObservationDto> transferredDataReports;
    private List<ObservationDto> averageSpeedReports;
}
