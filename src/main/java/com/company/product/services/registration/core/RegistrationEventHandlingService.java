/*
 * Schedules the periodic CRM bundle send when a tenant is enabled, but only for the master tenant
 * and only when multitenancy mode is off. On startup it registers itself with the main alerter.
 * Scheduling failures are reported to the alerter and are not rethrown.
 */
package com.company.product.services.registration.core;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleService;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class RegistrationEventHandlingService implements TenantLifecycleAware {
    @Autowired @Qualifier("AlerterMain")
    protected Alerter alerter;
    @Autowired
    private RegistrationService registrationService;
    @Autowired
    protected ScheduleService scheduleService;

    /**
     * This runs after injection, so the alerter is already present when the bean is registered
     * with it.
     */
    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        // In multitenancy mode no tenant triggers scheduling, not even the master tenant.
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return;
        }
        if (request.isMasterTenant()) {
            // Failures are caught so they don't escape from the lifecycle callback; the scheduling
            // method also guards itself.
            try {
                registrationService.scheduleSendCrmBundleEvery30days();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }
}
