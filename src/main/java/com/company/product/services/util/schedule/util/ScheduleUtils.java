/*
 * Parses and writes the settings string of a daily schedule, and tells whether the current moment
 * falls inside a daily window. All methods are static and hold no state. Parsing yields a Schedule
 * without uuid, name or reference time, which toDailyScheduleString writes back in the same
 * layout.
 */
package com.company.product.services.util.schedule.util;

import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.ScheduleConstants.FIRST_DAY_OF_WEEK;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;

import java.sql.Time;
import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Conversions of daily schedules to and from their settings string, and checks on them.
 *
 * The string is "start;timezone;on;end;every", with the times as HH:mm:ss, "null" for a missing
 * end time and "every" counting weeks. The last two parts may be left out, as may the end time
 * alone: "08:00:00;UTC;31;2" runs every two weeks.
 */
public final class ScheduleUtils {

    private static final String SEPARATOR = ";";

    private ScheduleUtils() {}

    public static Schedule fromDailyScheduleString(String value) {
        // String.split drops trailing empty parts, so "08:00:00;UTC;31;;" counts as three parts.
        String[] parts = value.split(SEPARATOR);
        if (parts.length < 3) {
            throw new IllegalArgumentException("invalid daily schedule: " + value);
        }
        // Time.valueOf throws IllegalArgumentException on anything but HH:mm:ss, and
        // Integer.valueOf throws NumberFormatException, so a malformed string fails here instead
        // of producing a partial schedule.
        Time startTime = Time.valueOf(parts[0].trim());
        String timezone = parts[1].trim();
        Integer on = Integer.valueOf(parts[2].trim());
        Time endTime = null;
        Integer every = 1;
        if (parts.length >= 5) {
            endTime = parseTime(parts[3]);
            every = Integer.valueOf(parts[4].trim());
        } else if (parts.length == 4) {
            // A lone fourth part is read as the week count when it is all digits, else as the end
            // time: "...;31;2" gives every 2, while "...;31;17:00:00" gives an end at 17:00.
            String part = parts[3].trim();
            if (part.matches("\\d+")) {
                every = Integer.valueOf(part);
            } else {
                endTime = parseTime(part);
            }
        }
        return Schedule.createDaily(null, null, startTime, endTime, timezone, on, null, null, every);
    }

    public static String toDailyScheduleString(Schedule schedule) {
        // String concatenation writes a null end time as "null", which parseTime reads back as
        // null, so a round trip keeps the missing end.
        return schedule.getStartTime() + SEPARATOR + schedule.resolveTimezone() + SEPARATOR + schedule.getOn()
                + SEPARATOR + schedule.getEndTime() + SEPARATOR + (schedule.getEvery() == null ? 1 : schedule.getEvery());
    }

    private static Time parseTime(String value) {
        String v = value.trim();
        return v.isEmpty() || "null".equalsIgnoreCase(v) ? null : Time.valueOf(v);
    }

    /**
     * Start of the week the given moment falls in, in the moment's zone.
     */
    public static DateTime calculateFirstDayOfWeek(DateTime moment, @N FIRST_DAY_OF_WEEK firstDayOfWeek) {
        int first = firstDayOfWeek == null ? FIRST_DAY_OF_WEEK.MONDAY.getIsoDay() : firstDayOfWeek.getIsoDay();
        // Adding 7 keeps the difference non-negative. For a Wednesday (3), Monday first goes back
        // (3-1+7)%7 = 2 days, and Sunday (7) first goes back (3-7+7)%7 = 3 days.
        int back = (moment.getDayOfWeek() - first + 7) % 7;
        // The time of day is dropped only after stepping back, so the result is the start of that
        // earlier day.
        return moment.minusDays(back).withTimeAtStartOfDay();
    }

    /**
     * Whether now falls in the schedule's window: on one of its days, between its start and end
     * time. A window whose end comes before its start runs past midnight into the next day; one
     * without end time lasts to the end of the day.
     */
    public static boolean isOnSchedule(Schedule schedule) {
        DateTimeZone tz = DateTimeZone.forTimeZone(TimeZone.getTimeZone(schedule.resolveTimezone()));
        DateTime now = DatetimeUtils.getCurrentDatetime().withZone(tz);
        int on = schedule.getOn() == null ? 0 : schedule.getOn();
        int nowSecond = now.getSecondOfDay();
        int start = schedule.getStartTime() == null ? 0 : secondOfDay(schedule.getStartTime());
        // A missing start counts as 0 and a missing end as 24*3600, so a schedule with neither
        // covers its whole selected days.
        int end = schedule.getEndTime() == null ? 24 * 3600 : secondOfDay(schedule.getEndTime());

        boolean today = isDaySelected(on, now.getDayOfWeek());
        // An end equal to the start also takes the overnight branch, which then covers a full day
        // from the start time.
        if (end > start) {
            return today && nowSecond >= start && nowSecond < end;
        }
        boolean yesterday = isDaySelected(on, now.minusDays(1).getDayOfWeek());
        // Take a 22:00 to 02:00 window with only Monday set. Monday 23:00 is inside through today,
        // Tuesday 01:00 through yesterday, and Tuesday 23:00 is outside.
        return (today && nowSecond >= start) || (yesterday && nowSecond < end);
    }

    private static boolean isDaySelected(int on, int isoDayOfWeek) {
        // Shifts 1 by the ISO day minus one, so Sunday (7) tests bit 6, value 64.
        return (on & (1 << (isoDayOfWeek - 1))) != 0;
    }

    private static int secondOfDay(Time time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        // The Calendar uses the server's default zone, the same one Time.valueOf parses in, so
        // 08:30:15 gives 30615.
        return calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
    }

}
