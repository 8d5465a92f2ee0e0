package com.company.product.services.util.schedule.model;

import org.joda.time.DateTime;

/**
 * Called by the scheduler for a registered schedule.
 */
public interface ScheduleCallback {

    /**
     * Tells the next run time, in the schedule's timezone, each time it is worked out; null when
     * the schedule will not run again.
     */
    void onNextRunDateDetermined(DateTime nextRunTz);

    /**
     * A run is due. It should be done by the deadline, the following run time, which is null when
     * there is none.
     */
    void execute(DateTime deadline);
}
