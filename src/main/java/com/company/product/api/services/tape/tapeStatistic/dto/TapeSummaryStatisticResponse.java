/*
 * Holds four totals for the tape overview. issueAlarmCount is a long while the other counts are
 * ints, and all of them read 0 when unset.
 */
package com.company.product.api.services.tape.tapeStatistic.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Counts of the tape overview.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TapeSummaryStatisticResponse {
    private long issueAlarmCount;
    private int deviceCount;
    private int tapeCount;
    private int backupCount;
}
