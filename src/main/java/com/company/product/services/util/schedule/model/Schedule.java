/*
 * Describes when a job runs, as a mutable value built by chaining: every setter and flag method
 * returns the same instance. The static factories fill the fields that a periodic or daily
 * schedule needs and leave the rest null. Callers then add flags, as in
 * createPeriodical(...).beSilent(). The scheduler reads the fields back through the getters, and
 * resolveTimezone supplies a zone whenever none was stored. Lombok's generated equals, hashCode
 * and toString cover every field, the three flags included.
 */
package com.company.product.services.util.schedule.model;

import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.ScheduleConstants;

import java.sql.Time;
import java.util.TimeZone;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.joda.time.DateTime;

/**
 * When something runs. The meaning of the fields depends on the type, see
 * {@link ScheduleConstants.ScheduleType}. Times of day are read in the schedule's timezone.
 *
 * "on" holds the days of the week as bits, Monday being bit 0 and Sunday bit 6. dayOfWeek is
 * the ISO day (1 is Monday), month counts from 0 (January).
 *
 * The silent, runNow and runOnce flags only steer the scheduler: a silent schedule is not
 * logged on every run, a runNow schedule runs once right when it is added, and a runOnce
 * schedule is dropped after its first run.
 */
@EqualsAndHashCode
@ToString
public class Schedule {
    /**
     * Task services key their bookkeeping on this together with the tenant, so two schedules with
     * the same uuid in one tenant stand for one task. It may stay null, as it does for schedules
     * parsed by ScheduleUtils.
     */
    private String uuid;
    private String name;
    private ScheduleConstants.ScheduleType type;
    private Time startTime;
    private Time endTime;
    private String timezone;
    private Integer on;
    /**
     * Periodic schedules count everyType units with it; daily ones count weeks, and ScheduleUtils
     * writes 1 when it is null.
     */
    private Integer every;
    private ScheduleConstants.EveryType everyType;
    private ScheduleConstants.MonthlyEveryType monthlyEveryType;
    private Integer dayOfMonth;
    private Integer dayOfWeek;
    private Integer month;
    /**
     * Start of the count for periodic schedules and for the week interval of daily ones.
     */
    private DateTime referenceTime;
    /**
     * No run happens before this moment.
     */
    private DateTime effectiveDate;
    /**
     * VID of the item whose runs trigger this schedule.
     */
    private String triggerItem;
    private boolean silent;
    private boolean runNow;
    private boolean runOnce;

    /**
     * Runs every "every" units of "everyType" counted from the reference time, or from the moment
     * it is added when the reference time is null.
     */
    public static Schedule createPeriodical(UUID uuid, String name, ScheduleConstants.EveryType everyType, int every,
                                            @N DateTime referenceTime) {
        // Delegates with the uuid in text form, so uuid must not be null.
        return createPeriodical(uuid.toString(), name, everyType, every, referenceTime);
    }

    public static Schedule createPeriodical(String uuid, String name, ScheduleConstants.EveryType everyType, int every,
                                            @N DateTime referenceTime) {
        // The server's zone id is stored now rather than left null, so a later change of the
        // default zone does not reach this schedule through resolveTimezone.
        return new Schedule().setType(ScheduleConstants.ScheduleType.PERIODIC).setUuid(uuid).setName(name)
                .setEveryType(everyType).setEvery(every).setReferenceTime(referenceTime)
                .setTimezone(TimeZone.getDefault().getID());
    }

    /**
     * A periodical schedule of its own random id, counted from the moment it is added.
     */
    public static Schedule createPeriodical(String name, ScheduleConstants.EveryType everyType, int every) {
        // A new random uuid is drawn on each call, so every call yields a schedule with its own
        // uuid.
        return createPeriodical(UUID.randomUUID(), name, everyType, every, null);
    }

    public static Schedule createDaily(@N String uuid, @N String name, Time startTime, @N Time endTime, String timezone,
                                       Integer on, @N DateTime referenceTime) {
        // Shorthand for a daily schedule without effective date that runs every week (every is 1).
        return createDaily(uuid, name, startTime, endTime, timezone, on, referenceTime, null, 1);
    }

    /**
     * Runs at the start time on the days in "on", every "every" weeks.
     */
    public static Schedule createDaily(@N String uuid, @N String name, Time startTime, @N Time endTime, String timezone,
                                       Integer on, @N DateTime referenceTime, @N DateTime effectiveDate, Integer every) {
        // everyType is set to null explicitly, since only periodic schedules use it.
        return new Schedule().setType(ScheduleConstants.ScheduleType.DAILY).setUuid(uuid).setName(name)
                .setStartTime(startTime).setEndTime(endTime).setTimezone(timezone).setOn(on).setEvery(every)
                .setEveryType(null).setReferenceTime(referenceTime).setEffectiveDate(effectiveDate);
    }

    public boolean isPeriodic() {
        // The constant stands on the left of an identity comparison, so a schedule with no type
        // yields false instead of failing.
        return ScheduleConstants.ScheduleType.PERIODIC == type;
    }

    /**
     * The schedule's timezone, or the server's when none is set.
     */
    public String resolveTimezone() {
        // An empty string counts as missing too. The default is read on each call, so a schedule
        // without zone follows whatever the server's default is at that moment.
        return timezone == null || timezone.isEmpty() ? TimeZone.getDefault().getID() : timezone;
    }

    public Schedule beSilent() {
        // Returns the same instance, so it can close a factory chain.
        this.silent = true;
        return this;
    }

    public Schedule beChatty() {
        // Undoes beSilent; a new schedule is chatty because the field defaults to false.
        this.silent = false;
        return this;
    }

    public Schedule runNow() {
        // Only sets the flag; since the scheduler acts on it when the schedule is added, it has to
        // be set before that.
        this.runNow = true;
        return this;
    }

    public Schedule runOnce() {
        // Only a flag for the scheduler; nothing in this class removes the schedule.
        this.runOnce = true;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public Schedule setUuid(String uuid) {
        // Setters do no checks and accept any combination of fields; the factories are where
        // consistent combinations are made.
        this.uuid = uuid;
        return this;
    }

    public String getName() {
        return name;
    }

    public Schedule setName(String name) {
        this.name = name;
        return this;
    }

    public ScheduleConstants.ScheduleType getType() {
        return type;
    }

    public Schedule setType(ScheduleConstants.ScheduleType type) {
        this.type = type;
        return this;
    }

    public Time getStartTime() {
        return startTime;
    }

    public Schedule setStartTime(Time startTime) {
        this.startTime = startTime;
        return this;
    }

    public Time getEndTime() {
        return endTime;
    }

    public Schedule setEndTime(Time endTime) {
        this.endTime = endTime;
        return this;
    }

    public String getTimezone() {
        return timezone;
    }

    public Schedule setTimezone(String timezone) {
        this.timezone = timezone;
        return this;
    }

    public Integer getOn() {
        return on;
    }

    public Schedule setOn(Integer on) {
        // The mask is stored as given; with bit 0 for Monday, 31 selects Monday to Friday and 96
        // selects Saturday and Sunday.
        this.on = on;
        return this;
    }

    public Integer getEvery() {
        return every;
    }

    public Schedule setEvery(Integer every) {
        this.every = every;
        return this;
    }

    public ScheduleConstants.EveryType getEveryType() {
        return everyType;
    }

    public Schedule setEveryType(ScheduleConstants.EveryType everyType) {
        this.everyType = everyType;
        return this;
    }

    public ScheduleConstants.MonthlyEveryType getMonthlyEveryType() {
        return monthlyEveryType;
    }

    public Schedule setMonthlyEveryType(ScheduleConstants.MonthlyEveryType monthlyEveryType) {
        this.monthlyEveryType = monthlyEveryType;
        return this;
    }

    public Integer getDayOfMonth() {
        return dayOfMonth;
    }

    public Schedule setDayOfMonth(Integer dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
        return this;
    }

    public Integer getDayOfWeek() {
        return dayOfWeek;
    }

    public Schedule setDayOfWeek(Integer dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
        return this;
    }

    public Integer getMonth() {
        return month;
    }

    public Schedule setMonth(Integer month) {
        this.month = month;
        return this;
    }

    public DateTime getReferenceTime() {
        return referenceTime;
    }

    public Schedule setReferenceTime(DateTime referenceTime) {
        // Null is allowed: a periodic schedule then counts from the moment it is registered, which
        // ScheduleMetadata keeps as its anchor.
        this.referenceTime = referenceTime;
        return this;
    }

    public DateTime getEffectiveDate() {
        return effectiveDate;
    }

    public Schedule setEffectiveDate(DateTime effectiveDate) {
        this.effectiveDate = effectiveDate;
        return this;
    }

    public String getTriggerItem() {
        return triggerItem;
    }

    public Schedule setTriggerItem(String triggerItem) {
        this.triggerItem = triggerItem;
        return this;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isRunNow() {
        return runNow;
    }

    public boolean isRunOnce() {
        return runOnce;
    }

}
