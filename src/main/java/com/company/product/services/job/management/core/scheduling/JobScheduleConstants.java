/*
 * Defines the retention types and custom keep-savepoint units used by job schedules, plus two
 * lookups over the retention types: a numeric rank and a subset.
 */
package com.company.product.services.job.management.core.scheduling;

import com.company.product.utils.CollectionUtils;

import java.util.Map;
import java.util.Set;

public class JobScheduleConstants {

    public enum ScheduleRetentionType {
        WEEKLY,
        MONTHLY,
        YEARLY,
        PERIODIC,
        RUN_AFTER_JOB,
        NONE;
    }

    public enum CustomKeepSavepointType {
        DAYS,
        WEEKS,
        MONTHS,
        YEARS
    }

    /**
     * Ranks run from 1 for RUN_AFTER_JOB up to 5 for YEARLY, and NONE has no entry.
     */
    public static final Map<ScheduleRetentionType, Integer> SCHEDULE_RETENTION_TYPE_PRIORITY = CollectionUtils.map(new Object[]{
		ScheduleRetentionType.RUN_AFTER_JOB, 1,
		ScheduleRetentionType.PERIODIC, 2,
		ScheduleRetentionType.WEEKLY, 3,
		ScheduleRetentionType.MONTHLY, 4,
		ScheduleRetentionType.YEARLY, 5});

    /**
     * Holds the four calendar and periodic types; RUN_AFTER_JOB and NONE are left out.
     */
    public static Set<ScheduleRetentionType> HAVE_NEXT_RUN_SCHEDULE_RETENTION = CollectionUtils.set(new ScheduleRetentionType[]{
		ScheduleRetentionType.WEEKLY,
		ScheduleRetentionType.MONTHLY,
		ScheduleRetentionType.YEARLY,
		ScheduleRetentionType.PERIODIC});
}
