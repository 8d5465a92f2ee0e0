/*
 * Groups the per-job speeds of one date; the list is null until set, not empty.
 */
package com.company.product.api.services.overview.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class DailyJobSpeedStatisticDto {
    private DateTime date;
    private List<DailyJobSpeedInfoDto> dailyJobSpeedInfoDtos;
}
