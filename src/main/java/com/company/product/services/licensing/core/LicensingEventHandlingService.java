/*
 * Hooks licensing into the tenant lifecycle. Enabling the master tenant queues a task that calls
 * runPeriodicCheck every minute. After any tenant is enabled, runCheckAllLicenseCompliance runs as
 * the system account inside that tenant.
 */
package com.company.product.services.licensing.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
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
 * Counts the worked time of the licenses every minute from the master tenant, and checks the jobs
 * of a tenant against its license once it is enabled.
 */
@Service
public class LicensingEventHandlingService implements TenantLifecycleAware {

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Other tenants queue nothing here, so one periodic task serves the whole installation.
        // The schedule gets a new random UUID on each call, and queueUnique is given the localized
        // name.
        if (request.isMasterTenant()) {
            final String name = Lang.get("services.licensing.task.periodic.check");
            taskExecutorService.queueUnique(
                    name,
                    BasicAccountInfo.createMasterSystem(),
                    Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.MINUTE, 1, null).beSilent(),
                    (TaskClosure) (factory) -> licensingService.runPeriodicCheck()
            );
        }
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        // Runs for every tenant, master included, as the system account of request.getTid(). The
        // NoException run-as variant is used here, while LicensingServiceDefaults.tenantDisable
        // uses runAsSystem.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                licensingService.runCheckAllLicenseCompliance();
                return null;
            }
        }.runAsSystemNoException(request.getTid());
    }
}
