/*
 * Finds every scheduled job, in every enabled local tenant, whose schedule overlaps a planned
 * automatic update, and reports each overlap to a callback. handleAutoUpdateConflict loops over
 * the tenants and runs a closure under each tenant id. The closure turns each job schedule
 * property into a Schedule and asks ScheduleCalculationService whether it conflicts with the
 * target. Each conflict is handed to the callback as a skip event. Failures while reading or
 * checking jobs are caught per tenant and sent to the jobs alerter, so the remaining tenants are
 * still checked.
 */
package com.company.product.services.job.management.core;

import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.autoupdate.core.integration.AutoupdateScheduledOperationManagementIntegration;
import com.company.product.services.autoupdate.core.integration.HandleScheduleConflictCallback;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.job.management.core.events.ProductUpdateSkipScheduledJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class JobsScheduledManagementIntegration implements AutoupdateScheduledOperationManagementIntegration {
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;
    @Autowired
    private ScheduleCalculationService scheduleCalculationService;
    @Autowired
    private JobService jobService;
    @Autowired
    private SystemFormatsResolver systemFormatsResolver;
    @Autowired @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Override
    public void handleAutoUpdateConflict(final Schedule target, final int minutesSpent, final HandleScheduleConflictCallback callback) {
        // The tenant map is read once up front. A tenant disabled after this point is filtered out
        // inside the closure.
        final Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();
        for (final String tid : tenants.keySet()) {
            // A new closure is built per tenant and captures tid. It runs under the tenant id
            // passed to runAsSystemNoException below.
            new RunAsClosureNoReturn() {
                @Override
                public void execute() {
                    // Re-checks the tenant, because it can be disabled between
                    // getEnabledLocalTenants and this run. A disabled tenant is skipped without
                    // any event or alert.
                    boolean isStillEnabled = MultitenancyInfoService.isEnabled(tid);
                    if (!isStillEnabled) {
                        return;
                    }
                    // The first day of week is computed once per tenant from its system formats
                    // and shared by every conflict check for that tenant. It sits outside the try
                    // block below.
                    ScheduleConstants.FIRST_DAY_OF_WEEK fdow = DtoHelperService.convertTo(ScheduleConstants.FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek());
                    try {
                        List<Job> allJobs = jobService.getJobsWithSchedule();
                        for (Job job : allJobs) {
                            for (JobScheduleProperties jobScheduleProperties : job.getJobSchedules()) {
                                // Builds a Schedule from this one property plus the job name, so
                                // each schedule of a job is checked on its own.
                                Schedule jobSchedule = DtoHelperService.createFromJobSchedule(null, job.getName(), null, jobScheduleProperties);
                                boolean runSimultaneously = scheduleCalculationService.hasScheduleConflicts(target, jobSchedule, minutesSpent, fdow);
                                if (runSimultaneously) {
                                    // The event carries the job name and id. The loops keep going
                                    // after a hit, so later schedules of the same job can report
                                    // the job again.
                                    callback.handle(new ProductUpdateSkipScheduledJobEvent(job.getName(), job.getId()));
                                }
                            }
                        }
                    }
                    catch (Throwable t) {
                        // The error is logged rather than thrown. Events already sent to the
                        // callback for this tenant before the failure remain sent.
                        alerter.error(t);
                    }
                }
            }.runAsSystemNoException(tid);
        }
    }
}
