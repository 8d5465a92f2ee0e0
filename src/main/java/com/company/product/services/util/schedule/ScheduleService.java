package com.company.product.services.util.schedule;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;

/**
 * Runs callbacks at the times schedules define. Schedules are kept per tenant and known by their
 * uuid; adding a schedule with a uuid already known replaces it.
 */
public interface ScheduleService {

    /**
     * Registers the schedule in the account's tenant; the callback runs as that account.
     */
    void add(Schedule schedule, @N AccountInfo accountInfo, ScheduleCallback callback);

    /**
     * Drops the schedule with that uuid from the current tenant.
     */
    void remove(String uuid);

    /**
     * The schedule with that uuid in the current tenant, or null.
     */
    Schedule get(String uuid);
}
