/*
 * Schedules, when the master tenant is enabled, the two repeating system tasks that drive
 * TimeCounterService's clock-jump detection: a 30-second tick that advances its internal counter
 * and a 30-minute check that compares that counter with the wall clock. Both run silently under
 * the master system account, and other tenants schedule nothing.
 */
package com.company.product.services.timecounter.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TimeCounterEventHandlingService implements TenantLifecycleAware
{
    @Autowired
    private TimeCounterService timeCounterService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception
    {
        if (request.isMasterTenant())
        {
            String taskName = Lang.get( "services.time.counter.task.add.elapsed.time");
            // The 30-second period must match the 30000 ms that addElapsedTime adds per run;
            // otherwise the counter drifts from real time and the daily comparison in
            // runPeriodicCheck measures that drift as a clock change.
            Schedule scheduleAddTime = Schedule.createPeriodical(UUID.randomUUID(), taskName, ScheduleConstants.EveryType.SECOND, 30, null).beSilent();

            taskExecutorService.queueUnique(taskName, BasicAccountInfo.createMasterSystem(), scheduleAddTime, factory -> timeCounterService.addElapsedTime());
        }
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request)
    {
        if (request.isMasterTenant())
        {
            String taskName = Lang.get("services.time.counter.task.periodic");
            // Running every 30 minutes means a gap beyond one day is seen at most about half an
            // hour after it appears.
            Schedule schedule = Schedule.createPeriodical(UUID.randomUUID(), taskName, ScheduleConstants.EveryType.MINUTE, 30, null).beSilent();

            taskExecutorService.queueUnique(taskName, BasicAccountInfo.createMasterSystem(), schedule, factory -> timeCounterService.runPeriodicCheck());
        }
    }

}
