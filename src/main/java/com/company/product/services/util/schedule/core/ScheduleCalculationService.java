/*
 * Computes schedule run times as Joda DateTimes in each schedule's own timezone, and holds no
 * state. getNextRun moves the starting moment into that timezone and past the effective date,
 * picks the anchor, and dispatches by type to the periodic, daily or monthly search. Each search
 * returns the first run strictly after the start, or null. getRunDateTimes and
 * hasScheduleConflicts call getNextRun repeatedly, feeding each result back as the next start.
 * Every search has a bound, about five years ahead or a fixed number of runs, so a schedule that
 * never matches yields null instead of looping forever.
 */
package com.company.product.services.util.schedule.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants.FIRST_DAY_OF_WEEK;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.utils.DatetimeUtils;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.Weeks;
import org.springframework.stereotype.Service;

/**
 * Works out when schedules run. Run times come out in the schedule's timezone.
 */
@Service
public class ScheduleCalculationService {

    /**
     * How far ahead run times are looked for before a schedule counts as never running again.
     */
    private static final int MAX_DAYS_AHEAD = 366 * 5;

    /**
     * Target runs checked by hasScheduleConflicts.
     */
    private static final int MAX_CONFLICT_RUNS = 100;

    /**
     * Run times returned at most by getRunDateTimes.
     */
    private static final int MAX_RUN_DATE_TIMES = 10_000;

    /**
     * The first run strictly after the given moment, or null when there is none. Periodic
     * schedules without reference time count from "after" itself.
     */
    public DateTime getNextRun(Schedule schedule, DateTime after, FIRST_DAY_OF_WEEK firstDayOfWeek) {
        return getNextRun(schedule, after, firstDayOfWeek, after);
    }

    /**
     * Same as {@link #getNextRun(Schedule, DateTime, FIRST_DAY_OF_WEEK)}, with the moment to count
     * from when the schedule has no reference time.
     */
    public DateTime getNextRun(Schedule schedule, DateTime after, FIRST_DAY_OF_WEEK firstDayOfWeek, DateTime defaultAnchor) {
        if (schedule == null || schedule.getType() == null) {
            return null;
        }
        // java.util.TimeZone resolves the timezone id and falls back to GMT for an id it does not
        // know.
        DateTimeZone tz = DateTimeZone.forTimeZone(TimeZone.getTimeZone(schedule.resolveTimezone()));
        DateTime from = after.withZone(tz);
        // Nothing runs before the effective date; starting just before it lets a run fall on it.
        if (schedule.getEffectiveDate() != null && schedule.getEffectiveDate().minusMillis(1).isAfter(from)) {
            from = schedule.getEffectiveDate().minusMillis(1).withZone(tz);
        }
        // The anchor counts periodic runs and the week interval of daily schedules; a reference
        // time takes precedence over the default.
        DateTime anchor = (schedule.getReferenceTime() != null ? schedule.getReferenceTime() : defaultAnchor).withZone(tz);

        switch (schedule.getType()) {
            case PERIODIC:
                return nextPeriodicRun(schedule, from, anchor);
            case DAILY:
                return nextDailyRun(schedule, from, anchor, firstDayOfWeek);
            case MONTHLY:
            case YEARLY:
                return nextMonthlyRun(schedule, from);
            // NONE and TRIGGER schedules have no run times of their own, so they get null.
            default:
                return null;
        }
    }

    /**
     * All runs from "from" to "to", both included, in order.
     */
    public List<DateTime> getRunDateTimes(Schedule schedule, DateTime from, DateTime to, FIRST_DAY_OF_WEEK firstDayOfWeek) {
        List<DateTime> result = new ArrayList<>();
        // Starting one millisecond early lets a run at exactly "from" be included, since
        // getNextRun looks strictly after. "from" is also the default anchor, so a periodic
        // schedule without a reference time yields from plus one period, then two, and so on.
        DateTime after = from.minusMillis(1);
        // At most 10,000 runs are returned, so a per-second schedule over a long range is cut
        // short.
        while (result.size() < MAX_RUN_DATE_TIMES) {
            DateTime next = getNextRun(schedule, after, firstDayOfWeek, from);
            if (next == null || next.isAfter(to)) {
                break;
            }
            result.add(next);
            after = next;
        }
        return result;
    }

    /**
     * Whether a run of the other schedule starts while a run of the target is going on, a run of
     * the target taking minutesSpent minutes. The target's runs from now on are checked.
     */
    public boolean hasScheduleConflicts(@N Schedule target, @N Schedule other, int minutesSpent, FIRST_DAY_OF_WEEK firstDayOfWeek) {
        if (target == null || other == null) {
            return false;
        }
        DateTime now = DatetimeUtils.getCurrentDatetime();
        DateTime after = now.minusMillis(1);
        // Only the first 100 target runs are checked; if none of them conflicts, the result is
        // false.
        for (int i = 0; i < MAX_CONFLICT_RUNS; i++) {
            DateTime targetRun = getNextRun(target, after, firstDayOfWeek, now);
            if (targetRun == null) {
                return false;
            }
            // Starting just before the target run finds the other schedule's first run at or after
            // it; a target at 02:00 with minutesSpent 30 conflicts with another run at 02:30 but
            // not at 02:31.
            DateTime otherRun = getNextRun(other, targetRun.minusMillis(1), firstDayOfWeek, now);
            if (otherRun != null && !otherRun.isAfter(targetRun.plusMinutes(minutesSpent))) {
                return true;
            }
            after = targetRun;
        }
        return false;
    }

    private DateTime nextPeriodicRun(Schedule schedule, DateTime from, DateTime anchor) {
        Period period = toPeriod(schedule.getEveryType(), schedule.getEvery());
        if (period == null) {
            return null;
        }
        // Runs are anchor + k * period with k from 1 on. The estimate of k from the average period
        // length is corrected in both directions, since months and days around a DST change vary.
        long periodMillis = Math.max(1, period.toDurationFrom(anchor).getMillis());
        int k = (int) Math.max(1, (from.getMillis() - anchor.getMillis()) / periodMillis + 1);
        while (k > 1 && anchor.plus(period.multipliedBy(k - 1)).isAfter(from)) {
            k--;
        }
        while (!anchor.plus(period.multipliedBy(k)).isAfter(from)) {
            k++;
        }
        return anchor.plus(period.multipliedBy(k));
    }

    private DateTime nextDailyRun(Schedule schedule, DateTime from, DateTime anchor, FIRST_DAY_OF_WEEK firstDayOfWeek) {
        // "on" must select at least one weekday and a start time must be set, otherwise there is
        // no run.
        if (schedule.getOn() == null || schedule.getOn() <= 0 || schedule.getStartTime() == null) {
            return null;
        }
        boolean repeatsInDay = schedule.getEveryType() != null;
        // The week interval applies only when the day has no repetition; with everyType set,
        // "every" is the step within the day instead.
        int everyWeeks = repeatsInDay || schedule.getEvery() == null ? 1 : Math.max(1, schedule.getEvery());
        LocalDate anchorWeek = ScheduleUtils.calculateFirstDayOfWeek(anchor, firstDayOfWeek).toLocalDate();

        LocalDate day = from.toLocalDate();
        // The search covers from's own day plus 1830 more days; from's own day still counts, since
        // firstRunOfDayAfter returns only times after "from".
        for (int i = 0; i <= MAX_DAYS_AHEAD; i++, day = day.plusDays(1)) {
            if (!isDaySelected(schedule.getOn(), day.getDayOfWeek())) {
                continue;
            }
            if (everyWeeks > 1) {
                LocalDate week = ScheduleUtils.calculateFirstDayOfWeek(day.toDateTimeAtStartOfDay(from.getZone()), firstDayOfWeek).toLocalDate();
                // For example, with every 2 weeks, weeks 2, 4 and, through abs, -2 from the anchor
                // week match, while week 3 does not.
                if (Math.abs(Weeks.weeksBetween(anchorWeek, week).getWeeks()) % everyWeeks != 0) {
                    continue;
                }
            }
            DateTime run = firstRunOfDayAfter(schedule, day, from);
            if (run != null) {
                return run;
            }
        }
        return null;
    }

    private DateTime nextMonthlyRun(Schedule schedule, DateTime from) {
        if (schedule.getStartTime() == null) {
            return null;
        }
        boolean yearly = ScheduleConstants.ScheduleType.YEARLY == schedule.getType();
        // The search starts on the first of from's month, so that month is searched too.
        LocalDate month = from.toLocalDate().withDayOfMonth(1);
        // 1830 / 28 gives 65, so 66 months are scanned.
        for (int i = 0; i <= MAX_DAYS_AHEAD / 28; i++, month = month.plusMonths(1)) {
            // The schedule's month is zero-based: 0 matches January, since Joda numbers months 1
            // to 12.
            if (yearly && (schedule.getMonth() == null || month.getMonthOfYear() - 1 != schedule.getMonth())) {
                continue;
            }
            LocalDate day = pickDayOfMonth(schedule, month);
            // Days before from's date are skipped; a day equal to it may still have a later run.
            if (day == null || day.isBefore(from.toLocalDate())) {
                continue;
            }
            DateTime run = firstRunOfDayAfter(schedule, day, from);
            if (run != null) {
                return run;
            }
        }
        return null;
    }

    /**
     * The day a monthly schedule runs in the month that the given first day starts.
     */
    private LocalDate pickDayOfMonth(Schedule schedule, LocalDate firstOfMonth) {
        ScheduleConstants.MonthlyEveryType everyType = schedule.getMonthlyEveryType();
        if (everyType == null || everyType == ScheduleConstants.MonthlyEveryType.DAY) {
            if (schedule.getDayOfMonth() == null) {
                return null;
            }
            int last = firstOfMonth.dayOfMonth().getMaximumValue();
            // The day is clamped to the month: 31 becomes 30 in April and 28 or 29 in February,
            // and values below 1 become 1.
            return firstOfMonth.withDayOfMonth(Math.max(1, Math.min(schedule.getDayOfMonth(), last)));
        }
        // With no weekday set, Monday is used; weekdays use Joda numbers, Monday 1 through Sunday
        // 7.
        int dayOfWeek = schedule.getDayOfWeek() == null ? DateTimeConstants.MONDAY : schedule.getDayOfWeek();
        if (everyType == ScheduleConstants.MonthlyEveryType.LAST) {
            LocalDate day = firstOfMonth.dayOfMonth().withMaximumValue();
            while (day.getDayOfWeek() != dayOfWeek) {
                day = day.minusDays(1);
            }
            return day;
        }
        LocalDate day = firstOfMonth;
        while (day.getDayOfWeek() != dayOfWeek) {
            day = day.plusDays(1);
        }
        // The first matching weekday falls on day 1 to 7, so even FOURTH, adding 3 weeks, lands on
        // day 22 to 28 and stays inside the month.
        return day.plusWeeks(everyType.ordinal());
    }

    /**
     * The first run on the given day that comes after "from": the start time, and when the
     * schedule repeats within the day, every step up to the end time.
     */
    private DateTime firstRunOfDayAfter(Schedule schedule, LocalDate day, DateTime from) {
        DateTime start = atTime(day, schedule.getStartTime(), from.getZone());
        if (start.isAfter(from)) {
            return start;
        }
        Period step = schedule.getEveryType() == null ? null : toPeriod(schedule.getEveryType(), schedule.getEvery());
        if (step == null) {
            return null;
        }
        // With no end time, or one not after the start time, runs repeat until the last
        // millisecond of the day.
        DateTime end = schedule.getEndTime() == null || !atTime(day, schedule.getEndTime(), from.getZone()).isAfter(start)
                ? day.plusDays(1).toDateTimeAtStartOfDay(from.getZone()).minusMillis(1)
                : atTime(day, schedule.getEndTime(), from.getZone());
        // For example, start 08:00, every 30 minutes, end 10:00, from 09:10: 08:00, 08:30 and
        // 09:00 are not after "from", so 09:30 is returned; from 10:05 gives null for that day.
        for (DateTime run = start; !run.isAfter(end); run = run.plus(step)) {
            if (run.isAfter(from)) {
                return run;
            }
        }
        return null;
    }

    /**
     * The given day at the time of day that the time value holds, whatever its date part.
     */
    static DateTime atTime(LocalDate day, Time time, DateTimeZone zone) {
        // Calendar.getInstance uses the JVM default timezone, so hour, minute and second are read
        // in that zone and then set on the day in the given zone; milliseconds are dropped.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        return day.toDateTimeAtStartOfDay(zone).withTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND), 0);
    }

    /**
     * ISO day of week, 1 for Monday, against the "on" bits, Monday being bit 0.
     */
    static boolean isDaySelected(int on, int isoDayOfWeek) {
        // For example, on = 5 sets bits 0 and 2, Monday and Wednesday; for Wednesday, 3, 1 << 2 is
        // 4, and 5 & 4 is 4, so the day is selected.
        return (on & (1 << (isoDayOfWeek - 1))) != 0;
    }

    private static Period toPeriod(@N ScheduleConstants.EveryType everyType, @N Integer every) {
        // A missing unit, a missing count, or a count of zero or less gives no period, which means
        // no periodic runs and no repetition within the day.
        if (everyType == null || every == null || every <= 0) {
            return null;
        }
        switch (everyType) {
            case SECOND:
                return Period.seconds(every);
            case MINUTE:
                return Period.minutes(every);
            case HOUR:
                return Period.hours(every);
            case DAY:
                return Period.days(every);
            case WEEK:
                return Period.weeks(every);
            case MONTH:
                return Period.months(every);
            default:
                return null;
        }
    }
}
