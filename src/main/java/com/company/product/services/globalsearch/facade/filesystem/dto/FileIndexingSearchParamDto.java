/*
 * Holds one search request's text, date bounds, client UTC offset and backup object ids.
 * equalsSearchParameters checks a new request against the stored one. calculateClientZoneTimeRange
 * derives fromDate and toDate, so it must run after the base dates and offset are set.
 */
package com.company.product.services.globalsearch.facade.filesystem.dto;

import com.company.product.utils.DatetimeUtils;

import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Data
@Accessors(chain = true)
public class FileIndexingSearchParamDto {

    private long timeStartSearch;
    private String searchText;
    private DateTime baseFromDate;
    private DateTime baseToDate;
    private DateTime fromDate;
    private DateTime toDate;
    /**
     * This is an offset in milliseconds, since it is passed to forOffsetMillis.
     */
    private Integer clientTimeOffsetToUtc;
    private List<String> backupObjectIds;

    /**
     * The start time and the derived fromDate and toDate are ignored. The lists match only with
     * the same elements in the same order, and two nulls count as equal.
     */
    public boolean equalsSearchParameters(String searchText, Integer clientTimeOffsetToUtc, DateTime baseFromDate, DateTime baseToDate, List<String> backupIds) {
        return Objects.equals(this.searchText, searchText)
                && Objects.equals(this.clientTimeOffsetToUtc, clientTimeOffsetToUtc)
                && Objects.equals(this.baseFromDate, baseFromDate)
                && Objects.equals(this.baseToDate, baseToDate)
                && Objects.equals(backupObjectIds, backupIds);
    }

    public void calculateClientZoneTimeRange() {
        DateTimeZone clientZone = null;
        if (clientTimeOffsetToUtc != null) {
            // For example, 10800000 ms gives a fixed +03:00 zone.
            clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
        }
        if (baseFromDate != null && clientZone != null) {
            fromDate = DatetimeUtils.changeTimezone(baseFromDate, clientZone);
        } else {
            fromDate = baseFromDate;
        }
        if (baseToDate != null && clientZone != null) {
            toDate = DatetimeUtils.changeTimezone(baseToDate, clientZone);
        } else {
            toDate = baseToDate;
        }
    }
}
