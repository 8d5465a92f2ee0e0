/*
 * Line chart series: parallel lists of Double values, Long values and Joda times, plus a flag that
 * marks when there is not enough data.
 */
package com.company.product.api.services.monitoring.common.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringLineChartDto {
    private List<Double> values;
    private List<Long> value1s;
    private List<DateTime> dateTimes;
    private boolean notEnoughData;
}
