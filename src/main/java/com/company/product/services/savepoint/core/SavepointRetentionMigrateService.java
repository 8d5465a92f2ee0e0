/*
 * Computes expiration dates for savepoints from a retention policy given as optional counts of
 * days, weeks, months and years. For each count that is set, it walks calendar buckets backward
 * from the one containing now to the one containing the oldest savepoint. findLatest chooses at
 * most one savepoint per bucket, and that savepoint expires at its timestamp plus the count in the
 * bucket's unit. Granularities run in the order days, weeks, months, years. A savepoint chosen at
 * several levels keeps the entry from the last level processed. Savepoints never chosen get no
 * entry, and any Throwable is rethrown as SavepointServiceException.
 */
package com.company.product.services.savepoint.core;

import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.savepoint.core.call.CalculateExpiredDateRequest;
import com.company.product.services.savepoint.core.call.CalculateExpiredDateResponse;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SavepointRetentionMigrateService {

    @Autowired
    protected BackupObjectService backupObjectService;

    @Transactional(readOnly = true)
    public CalculateExpiredDateResponse calculateExpirationDate(
            CalculateExpiredDateRequest request
    ) throws SavepointServiceException {
        try {
            // Now
            DateTime nowTz = DatetimeUtils.getCurrentDatetime();
            // Savepoint map
            Map<DateTime, Savepoint> spMap = request.getSavepointMap();
            // The keys are copied and sorted ascending so that index 0 is the oldest savepoint,
            // which bounds every backward walk below.
            List<DateTime> spIdList = new ArrayList<>(spMap.keySet());
            // Returning early also keeps spIdList.get(0) from running on an empty list.
            if (spIdList.isEmpty()) {
                return new CalculateExpiredDateResponse(Collections.emptyMap());
            }
            // Sort
            Collections.sort(spIdList);
            // Calculated expired dates
            Map<DateTime, DateTime> expiredMap = new HashMap<>();
            if (request.getDays() != null) {
                // Day buckets span midnight to the next midnight in the zone of the current
                // datetime. If now is 15:00, the first bucket is today 00:00 to tomorrow 00:00.
                DateTime to = nowTz.plusDays(1).withTimeAtStartOfDay();
                DateTime from = to.minusDays(1);
                DateTime min = spIdList.get(0).withTimeAtStartOfDay();
                // The walk covers the whole history back to the oldest savepoint's day, however
                // small the day count is.
                while (from.isEqual(min) || from.isAfter(min)) {
                    Interval interval = new Interval(from, to);
                    // Passing false means a day with both savepoint types still prefers its latest
                    // full savepoint, but a day with only incrementals falls back to its latest
                    // savepoint. With days 7, a day holding savepoints at 10:00 and 18:00 of one
                    // type chooses 18:00, which expires at 18:00 seven days later.
                    DateTime latest = findLatest(
                            interval,
                            spIdList,
                            spMap,
                            request.isHasFullIncrementalSavepoint(),
                            false
                    );
                    if (latest != null) {
                        DateTime expired = latest.plusDays(
                                request.getDays()
                        );
                        expiredMap.put(
                                latest,
                                expired
                        );
                    }
                    from = from.minusDays(1);
                    to = to.minusDays(1);
                }
            }
            if (request.getWeeks() != null) {
                // withDayOfWeek(1) is Monday, so the first week bucket runs from this week's
                // Monday 00:00 to next Monday 00:00.
                DateTime to = nowTz.plusWeeks(1).withTimeAtStartOfDay().withDayOfWeek(1);
                DateTime from = to.minusWeeks(1);
                DateTime min = spIdList.get(0).withTimeAtStartOfDay().withDayOfWeek(1);
                while (from.isEqual(min) || from.isAfter(min)) {
                    Interval interval = new Interval(from, to);
                    // With fullSpOnly true and the full/incremental flag set, only full savepoints
                    // are eligible. A week containing only incrementals yields null and gets no
                    // entry.
                    DateTime latest = findLatest(
                            interval,
                            spIdList,
                            spMap,
                            request.isHasFullIncrementalSavepoint(),
                            true
                    );
                    if (latest != null) {
                        DateTime expired = latest.plusWeeks(
                                request.getWeeks()
                        );
                        expiredMap.put(
                                latest,
                                expired
                        );
                    }
                    from = from.minusWeeks(1);
                    to = to.minusWeeks(1);
                }
            }
            if (request.getMonths() != null) {
                // Month buckets start on day 1 at midnight; the first one is the current month.
                DateTime to = nowTz.plusMonths(1).withTimeAtStartOfDay().withDayOfMonth(1);
                DateTime from = to.minusMonths(1);
                DateTime min = spIdList.get(0).withTimeAtStartOfDay().withDayOfMonth(1);
                while (from.isEqual(min) || from.isAfter(min)) {
                    Interval interval = new Interval(from, to);
                    DateTime latest = findLatest(
                            interval,
                            spIdList,
                            spMap,
                            request.isHasFullIncrementalSavepoint(),
                            true
                    );
                    if (latest != null) {
                        DateTime expired = latest.plusMonths(
                                request.getMonths()
                        );
                        expiredMap.put(
                                latest,
                                expired
                        );
                    }
                    from = from.minusMonths(1);
                    to = to.minusMonths(1);
                }
            }
            if (request.getYears() != null) {
                // Year buckets start on the first day of the year; the first one is the current
                // year.
                DateTime to = nowTz.plusYears(1).withTimeAtStartOfDay().withDayOfYear(1);
                DateTime from = to.minusYears(1);
                DateTime min = spIdList.get(0).withTimeAtStartOfDay().withDayOfYear(1);
                while (from.isEqual(min) || from.isAfter(min)) {
                    Interval interval = new Interval(from, to);
                    DateTime latest = findLatest(
                            interval,
                            spIdList,
                            spMap,
                            request.isHasFullIncrementalSavepoint(),
                            true
                    );
                    if (latest != null) {
                        DateTime expired = latest.plusYears(
                                request.getYears()
                        );
                        expiredMap.put(
                                latest,
                                expired
                        );
                    }
                    to = to.minusYears(1);
                    from = from.minusYears(1);
                    // Stops once from moves before the oldest savepoint's year start, the same
                    // bound the while test checks.
                    if (from.isBefore(min)) {
                        break;
                    }
                }
            }
            return new CalculateExpiredDateResponse(expiredMap);
        } catch (Throwable t) {
            throw new SavepointServiceException(
                    t
            );
        }
    }

    /**
     * Scans the full sorted list for timestamps inside the interval. Joda's contains includes the
     * start and excludes the end, so a savepoint exactly at midnight belongs to the later bucket.
     * A latest full savepoint, when found, is returned in preference to the latest overall.
     * Example with the flag set and fullSpOnly false: incremental 09:00, full 06:00 and
     * incremental 12:00 give latest 12:00 and full 06:00, so 06:00 is returned; without the flag,
     * 12:00 is returned.
     */
    private DateTime findLatest(
            Interval interval,
            List<DateTime> spIdList,
            Map<DateTime, Savepoint> spMap,
            boolean hasFullIncSp,
            boolean fullSpOnly
    ) {
        DateTime latest = null;
        DateTime latestFullSavepoint = null;
        for (DateTime timestamp : spIdList) {
            if (interval.contains(timestamp)) {
                if (hasFullIncSp) {
                    // The timestamp comes from the map's own keys, so the lookup finds the
                    // savepoint that was supplied for it.
                    Savepoint savepoint = spMap.get(timestamp);
                    if (savepoint.getType().equals(Savepoint.TYPE.FULL)) {
                        if (latestFullSavepoint == null || timestamp.isAfter(latestFullSavepoint)) {
                            latestFullSavepoint = timestamp;
                        }
                    }
                }
                // In full-only mode the general latest is never set, so the result is either a
                // full savepoint or null. Otherwise the entry is skipped unless it is newer than
                // the latest so far.
                if ((hasFullIncSp && fullSpOnly)
                        || (latest != null && !timestamp.isAfter(latest))) {
                    continue;
                }
                latest = timestamp;
            }
        }
        return latestFullSavepoint != null ? latestFullSavepoint : latest;
    }

}
