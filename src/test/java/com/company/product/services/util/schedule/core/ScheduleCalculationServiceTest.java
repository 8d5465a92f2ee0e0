/*
 * Checks the run times that ScheduleCalculationService derives for periodic, daily, monthly and
 * trigger schedules. getNextRun gives the first run strictly after an instant, or null, and
 * getRunDateTimes lists the runs between two instants. Each test builds a Schedule, asks the
 * service with Monday as the first day of the week, and compares the answer with instants made by
 * at in UTC. Every schedule given a timezone here uses UTC, so expected and computed Joda
 * DateTimes also agree on their zone, which DateTime.equals compares along with the instant.
 */
package com.company.product.services.util.schedule.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants.FIRST_DAY_OF_WEEK;
import com.company.product.services.util.schedule.model.Schedule;

import java.sql.Time;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class ScheduleCalculationServiceTest {

    private static final DateTimeZone UTC = DateTimeZone.UTC;
    /**
     * Weekday bit mask as the expectations below bear it out: Monday is 1, Wednesday 4 and Friday
     * 16, so this is 21; 127 sets all seven low bits, one for each day.
     */
    private static final int MON_WED_FRI = 1 | 4 | 16;

    private final ScheduleCalculationService service = new ScheduleCalculationService();

    /**
     * Seconds and milliseconds are zero, matching the whole-minute start times of the schedules.
     */
    private static DateTime at(int year, int month, int day, int hour, int minute) {
        return new DateTime(year, month, day, hour, minute, UTC);
    }

    /**
     * Daily schedule at 08:30 in UTC on the weekdays of on; what every counts depends on the every
     * type: as created, 2 means every other week, while with MINUTE, 30 means a run each 30
     * minutes.
     */
    private static Schedule daily(int on, Integer every) {
        return Schedule.createDaily("u", "n", Time.valueOf("08:30:00"), null, "UTC", on, null, null, every);
    }

    @Test
    public void periodicRunsCountFromTheReferenceTime() {
        // Every 4 hours from midnight gives runs at 0:00, 4:00, 8:00, 12:00 and 16:00, so the
        // first run after 10:00 is 12:00.
        Schedule schedule = Schedule.createPeriodical("u", "n", ScheduleConstants.EveryType.HOUR, 4, at(2024, 1, 1, 0, 0));
        schedule.setTimezone("UTC");
        assertEquals(at(2024, 1, 1, 12, 0), service.getNextRun(schedule, at(2024, 1, 1, 10, 0), FIRST_DAY_OF_WEEK.MONDAY));
        // A run exactly at "after" does not count; the next one does.
        assertEquals(at(2024, 1, 1, 16, 0), service.getNextRun(schedule, at(2024, 1, 1, 12, 0), FIRST_DAY_OF_WEEK.MONDAY));
    }

    @Test
    public void dailyRunsOnTheSelectedWeekdaysAtTheStartTime() {
        // 2024-01-03 is a Wednesday.
        Schedule schedule = daily(MON_WED_FRI, 1);
        // At 08:00 Wednesday the 08:30 start of the same day is still ahead.
        assertEquals(at(2024, 1, 3, 8, 30), service.getNextRun(schedule, at(2024, 1, 3, 8, 0), FIRST_DAY_OF_WEEK.MONDAY));
        // After the Wednesday run, Thursday is not in the mask, so Friday the 5th follows.
        assertEquals(at(2024, 1, 5, 8, 30), service.getNextRun(schedule, at(2024, 1, 3, 9, 0), FIRST_DAY_OF_WEEK.MONDAY));
        // Saturday and Sunday are not in the mask, so the run after Friday is Monday the 8th.
        assertEquals(at(2024, 1, 8, 8, 30), service.getNextRun(schedule, at(2024, 1, 5, 9, 0), FIRST_DAY_OF_WEEK.MONDAY));
    }

    @Test
    public void dailyEveryTwoWeeksSkipsTheWeekInBetween() {
        // Mask 1 selects Mondays only; the two-week cycle is counted from the reference Monday,
        // Jan 1.
        Schedule schedule = daily(1, 2).setReferenceTime(at(2024, 1, 1, 0, 0));
        // Mondays: Jan 1 runs, Jan 8 is skipped, Jan 15 runs.
        assertEquals(at(2024, 1, 15, 8, 30), service.getNextRun(schedule, at(2024, 1, 1, 9, 0), FIRST_DAY_OF_WEEK.MONDAY));
    }

    @Test
    public void dailyRepeatsWithinTheWindowUntilTheEndTime() {
        // With all days selected and runs each 30 minutes from 08:30 until 09:30, Jan 1 gets runs
        // at 08:30, 09:00 and 09:30, so the end time itself is included.
        Schedule schedule = daily(127, 30).setEveryType(ScheduleConstants.EveryType.MINUTE).setEndTime(Time.valueOf("09:30:00"));
        List<DateTime> runs = service.getRunDateTimes(schedule, at(2024, 1, 1, 0, 0), at(2024, 1, 1, 23, 59), FIRST_DAY_OF_WEEK.MONDAY);
        assertEquals(3, runs.size());
        assertEquals(at(2024, 1, 1, 9, 30), runs.get(2));
    }

    @Test
    public void monthlyPicksTheLastWeekdayOrAClampedDayOfMonth() {
        Schedule lastFriday = new Schedule().setType(ScheduleConstants.ScheduleType.MONTHLY).setTimezone("UTC")
                .setStartTime(Time.valueOf("22:00:00")).setMonthlyEveryType(ScheduleConstants.MonthlyEveryType.LAST).setDayOfWeek(5);
        // Day of week 5 is Friday; in February 2024 the 29th is a Thursday, so the last Friday is
        // the 23rd.
        assertEquals(at(2024, 2, 23, 22, 0), service.getNextRun(lastFriday, at(2024, 2, 1, 0, 0), FIRST_DAY_OF_WEEK.MONDAY));

        Schedule day31 = new Schedule().setType(ScheduleConstants.ScheduleType.MONTHLY).setTimezone("UTC")
                .setStartTime(Time.valueOf("01:00:00")).setMonthlyEveryType(ScheduleConstants.MonthlyEveryType.DAY).setDayOfMonth(31);
        // February 2024 has no 31st, so the run falls on its last day, the 29th.
        assertEquals(at(2024, 2, 29, 1, 0), service.getNextRun(day31, at(2024, 2, 1, 0, 0), FIRST_DAY_OF_WEEK.MONDAY));
    }

    @Test
    public void schedulesWithoutOwnTimesAndEffectiveDatesAreRespected() {
        Schedule trigger = new Schedule().setType(ScheduleConstants.ScheduleType.TRIGGER);
        // A trigger schedule has no times of its own, so it has no next run.
        assertNull(service.getNextRun(trigger, at(2024, 1, 1, 0, 0), FIRST_DAY_OF_WEEK.MONDAY));

        Schedule later = daily(127, 1).setEffectiveDate(at(2024, 3, 1, 0, 0));
        // The effective date holds back the first run: from Jan 1 the next run is the first 08:30
        // on or after Mar 1.
        assertEquals(at(2024, 3, 1, 8, 30), service.getNextRun(later, at(2024, 1, 1, 0, 0), FIRST_DAY_OF_WEEK.MONDAY));
    }
}
