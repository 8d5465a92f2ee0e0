/*
 * Bundles a job, an array of schedules and two flags into an object whose values are set once in
 * the constructor and exposed only through getters. The schedules array is kept as given rather
 * than copied, so a caller that changes it after construction changes what getSchedules returns.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.services.job.management.core.model.Job;

public class SaveJobSchedulesRequest {
    private Job job;
    private ScheduleDto[] schedules;
    private boolean scheduleRetention;
    private boolean prioritySchedule;

    public SaveJobSchedulesRequest(Job job, ScheduleDto[] schedules, boolean scheduleRetention, boolean prioritySchedule) {
        this.job = job;
        this.schedules = schedules;
        this.scheduleRetention = scheduleRetention;
        this.prioritySchedule = prioritySchedule;
    }

    public Job getJob() {
        return job;
    }

    public ScheduleDto[] getSchedules() {
        return schedules;
    }

    public boolean isScheduleRetention() {
        return scheduleRetention;
    }

    public boolean isPrioritySchedule() {
        return prioritySchedule;
    }
}
