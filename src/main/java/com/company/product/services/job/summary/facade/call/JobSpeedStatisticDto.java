/*
 * Pairs one date with a list of per-job speed records. The setters return this, so calls can be
 * chained, and the constructor sets both fields at once. The list is stored as given, without a
 * copy, so later changes to the caller's list show through getSpeedInfoDtoList.
 */
package com.company.product.services.job.summary.facade.call;

import com.company.product.services.job.summary.facade.dto.JobSpeedInfoDto;

import java.util.List;

import org.joda.time.DateTime;

public class JobSpeedStatisticDto {
    private DateTime date;
    private List<JobSpeedInfoDto> speedInfoDtoList;

    public DateTime getDate() {
        return date;
    }

    public List<JobSpeedInfoDto> getSpeedInfoDtoList() {
        return speedInfoDtoList;
    }

    public JobSpeedStatisticDto setDate(DateTime date) {
        this.date = date;
        return this;
    }

    public JobSpeedStatisticDto setSpeedInfoDtoList(List<JobSpeedInfoDto> speedInfoDtoList) {
        this.speedInfoDtoList = speedInfoDtoList;
        return this;
    }

    public JobSpeedStatisticDto(DateTime date, List<JobSpeedInfoDto> speedInfoDtoList) {
        this.date = date;
        this.speedInfoDtoList = speedInfoDtoList;
    }

}
