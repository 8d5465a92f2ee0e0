/*
 * Immutable holder pairing a job-validity flag with a trigger run type, both set once in the
 * constructor and only read afterwards.
 */
package com.company.product.services.job.management.core.scheduling;

import com.company.product.services.util.schedule.ScheduleConstants;

public class HasTriggerRunResponse {
    private final boolean validJob;
    /**
     * Stored without a check, so it is null whenever the caller passes null.
     */
    private final ScheduleConstants.TriggerRunType triggerRunType;

    public HasTriggerRunResponse(boolean validJob, ScheduleConstants.TriggerRunType triggerRunType) {
        this.validJob = validJob;
        this.triggerRunType = triggerRunType;
    }

    public boolean isValidJob() {
        return validJob;
    }

    public ScheduleConstants.TriggerRunType getTriggerRunType() {
        return triggerRunType;
    }
}
