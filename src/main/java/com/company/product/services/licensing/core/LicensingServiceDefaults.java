/*
 * On enable, reloads the tenant's licensing state, then reports the resulting product license
 * through the licensing alerter as a LicenseLoadedEvent. On disable, leaves the cleanup to
 * handleTenantDisable.
 */
package com.company.product.services.licensing.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.licensing.events.LicenseLoadedEvent;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Loads the licensing state of a tenant when it is enabled and drops it when it is disabled.
 */
@Component
public class LicensingServiceDefaults implements TenantLifecycleAware {

    @Autowired
    private LicensingService licensingService;

    @Autowired
    @Qualifier("AlerterLicensing")
    private Alerter alerter;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        String tid = request.getTid();
        // The reload comes first, so that getProductLicense below returns the license of the state
        // just loaded.
        licensingService.reloadTenantState(tid, false);
        alerter.eventInfo(EventConstants.SOURCE.LICENSING, new LicenseLoadedEvent(tid, licensingService.getProductLicense(tid)));
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // handleTenantDisable takes no tenant id, so the run-as context for request.getTid() is
        // what points it at the tenant being disabled.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                licensingService.handleTenantDisable();
                return null;
            }
        }.runAsSystem(request.getTid());
    }
}
