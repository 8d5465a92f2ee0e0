/*
 * Groups the enums that describe schedules; ScheduleCalculationService reads them to compute run
 * times, and some of them rely on their order or numeric values.
 */
package com.company.product.services.util.schedule;

/**
 * Holds scheduling enums only and cannot be instantiated.
 */
public final class ScheduleConstants {

    private ScheduleConstants() {}

    /**
     * NONE and TRIGGER schedules have no run times of their own: NONE runs on demand, TRIGGER
     * after its trigger item.
     */
    public enum ScheduleType {
        NONE,
        /**
         * On the days of the week in "on", at the start time, or repeated every "every" units of
         * "everyType" until the end time; without "everyType", "every" counts weeks.
         */
        DAILY,
        /**
         * Once a month, on a weekday picked by the monthly every type, or on a day of the month.
         */
        MONTHLY,
        /**
         * Like MONTHLY, in one month of the year.
         */
        YEARLY,
        /**
         * Every "every" units of "everyType", counted from the reference time.
         */
        PERIODIC,
        TRIGGER
    }

    /**
     * Units for a schedule's "every" count: each maps to a Joda period of that many units, and on
     * a daily schedule a set unit turns "every" into a step within the day.
     */
    public enum EveryType {
        SECOND,
        MINUTE,
        HOUR,
        DAY,
        WEEK,
        MONTH
    }

    /**
     * Which weekday of the month a monthly schedule picks; DAY picks the day of the month instead.
     */
    public enum MonthlyEveryType {
        /**
         * FIRST to FOURTH are used by ordinal, adding 0 to 3 weeks to the month's first matching
         * weekday, so they must keep this order ahead of LAST and DAY.
         */
        FIRST,
        SECOND,
        THIRD,
        FOURTH,
        LAST,
        DAY
    }

    /**
     * How a triggered run is started once its trigger fired.
     */
    public enum TriggerRunType {
        IMMEDIATELY,
        NEXT_SCHEDULE
    }

    /**
     * Outcomes of the trigger item that fire a triggered schedule.
     */
    public enum TriggerEvent {
        SUCCESS,
        WARNING,
        FAILURE
    }

    /**
     * Same constants as CommonConstants.FIRST_DAY_OF_WEEK, which it is converted from by name.
     */
    public enum FIRST_DAY_OF_WEEK {
        /**
         * The values follow ISO numbering, Monday 1, Saturday 6 and Sunday 7, not the order of
         * declaration.
         */
        MONDAY(1),
        SUNDAY(7),
        SATURDAY(6);

        /**
         * ISO day of week, Monday being 1.
         */
        private final int isoDay;

        FIRST_DAY_OF_WEEK(int isoDay) {
            this.isoDay = isoDay;
        }

        public int getIsoDay() {
            return isoDay;
        }
    }
}
