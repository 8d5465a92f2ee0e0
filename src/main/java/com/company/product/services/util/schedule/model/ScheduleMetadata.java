/*
 * Pairs a schedule with the account it runs as and the callback it drives, and keeps the state of
 * that registration that changes over time. The schedule, account, callback and registration
 * moment are fixed at construction; the next run time and the two counters are the only parts that
 * change afterwards.
 */
package com.company.product.services.util.schedule.model;

import com.company.product.services.authentication.model.AccountInfo;

import org.joda.time.DateTime;

/**
 * A registered schedule with the account and callback it runs, its next run and its counters.
 */
public class ScheduleMetadata {
    private final Schedule schedule;
    private final AccountInfo accountInfo;
    private final ScheduleCallback callback;
    /**
     * Moment the schedule was registered; periodic schedules without reference time count from it.
     */
    private final DateTime anchor;
    private DateTime nextRunTz;
    private long runCount;
    private long skipCount;

    public ScheduleMetadata(Schedule schedule, AccountInfo accountInfo, ScheduleCallback callback, DateTime anchor) {
        this.schedule = schedule;
        this.accountInfo = accountInfo;
        this.callback = callback;
        this.anchor = anchor;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public ScheduleCallback getCallback() {
        return callback;
    }

    public DateTime getAnchor() {
        return anchor;
    }

    /**
     * Next run in the schedule's timezone, or null when it will not run again.
     */
    public DateTime getNextRunTz() {
        return nextRunTz;
    }

    public ScheduleMetadata setNextRunTz(DateTime nextRunTz) {
        // Returns this, so updates can be chained.
        this.nextRunTz = nextRunTz;
        return this;
    }

    public long getRunCount() {
        return runCount;
    }

    public void incRunCount() {
        // Plain increments with no synchronisation of their own; they count correctly only when
        // callers serialise access.
        runCount++;
    }

    /**
     * Runs that fell due while an earlier one was still awaited, and were left out.
     */
    public long getSkipCount() {
        return skipCount;
    }

    public void incSkipCount() {
        skipCount++;
    }
}
