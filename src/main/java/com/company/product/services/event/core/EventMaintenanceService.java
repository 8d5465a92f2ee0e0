/*
 * Hooks tenant enabling to queue one recurring maintenance task that runs
 * KillExpiredEventsOperation. tenantEnable is called once per tenant, but only the master tenant's
 * request queues anything, so the task exists once and not once per tenant. The task runs as the
 * master system account, without logging, starts immediately and then repeats every hour.
 */
package com.company.product.services.event.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.core.operations.KillExpiredEventsOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Removes the events kept longer than system.events.store.days, every hour, in every enabled
 * tenant; the task is set up with the master tenant.
 */
@Service
public class EventMaintenanceService implements TenantLifecycleAware {

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private KillExpiredEventsOperation killExpiredEventsOperation;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Requests for other tenants fall through and do nothing here.
        if (request.isMasterTenant()) {
            String name = Lang.get("services.event.task.kill.expired");
            // The localized name is both the task name and the schedule name, and the unique queue
            // call takes it. Each call builds a schedule with a fresh random UUID, period HOUR
            // times 1, silent and run at once. The closure ignores its factory argument.
            taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                    Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.HOUR, 1, null).beSilent().runNow(),
                    (TaskClosure) factory -> killExpiredEventsOperation.run());
        }
    }
}
