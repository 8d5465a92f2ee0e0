/*
 * Turns tenant lifecycle, license and setting events into calls that make ProductUsageService send
 * bundles now, resume them, or drop per-tenant state. init passes this instance to
 * alerter.addListenersForInstance, which is how the annotated private handlers are wired. The two
 * license handlers share the setting "system.product.usage.before.license.expire.sent". A new
 * license clears it, and the expiry handler sets it after sending, so the pre-expiry send happens
 * once per installed license.
 */
package com.company.product.services.productusage;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.licensing.events.LicenseExpiresDaysChangedEvent;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.version.VersionService;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ProductUsageEventHandlingService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    private ProductUsageService productUsageService;

    @Autowired
    protected ScheduleService scheduleService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;


    /**
     * Threshold in days: an expiry of 1 or 0 days triggers the one-time send, while 2 does
     * nothing.
     */
    private static final int LICENSE_EXPIRES_DAYS_SEND_PRODUCT_USAGE_BUNDLE = 1;

    @PostConstruct
    private void init()
    {
        alerter.addListenersForInstance(this);
    }

    /**
     * Runs inside the tenant via runAs so the service reads that tenant's settings. Any Throwable
     * is only reported, so enabling one tenant never fails on product usage.
     */
    @Override
    public void tenantAfterEnable(final TenantLifecycleRequest request) {
        try {
            new RunAsClosure() {
                @Override
                public <T> T execute() {
                    if (request.isStartup() && VersionService.isProductUpdated()) {
                        //startup after a product update ==> send the product usage now
                        productUsageService.sendProductUsageBundle(false);
                    } else {
                        productUsageService.resumeSendProductUsageBundle();
                    }
                    return null;
                }
            }.runAs(request.getTid());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Drops the tenant's retry counter and sending flag held in ProductUsageService.
     */
    @Override
    public void tenantDisable(final TenantLifecycleRequest request) throws Exception {
        productUsageService.removeTenantData(request.getTid());
    }


    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
        // Only the master tenant's event acts, because the send below already loops over every
        // enabled tenant plus master.
        if (!MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
            return;
        }

        if (productUsageService.isDataCollectionAllowedForLicenseType(event.getType())) {
            //a new license: send the bundles again and reset the before-expire flag
            productUsageService.sendProductUsageBundlesForEnabledTenants(false);
            // If this reset fails it is only reported, since the bundles are already queued.
            try {
                settingsService.setValue("system.product.usage.before.license.expire.sent", Boolean.FALSE.toString());
            } catch (SettingServiceException e) {
                alerter.error(e);
            }
        }
    }

    @EventListener
    private void onLicenseExpiresDaysChanged(LicenseExpiresDaysChangedEvent event) {
        if (event.getExpiresDays() <= LICENSE_EXPIRES_DAYS_SEND_PRODUCT_USAGE_BUNDLE) {

            // Defaults to false, so the bundles are also sent when the setting was never written.
            boolean sent = settingsService.getBooleanValue("system.product.usage.before.license.expire.sent", false);
            if (!sent) {
                productUsageService.sendProductUsageBundlesForEnabledTenants(false);
                try {
                    settingsService.setValue("system.product.usage.before.license.expire.sent", Boolean.TRUE.toString());
                } catch (SettingServiceException e) {
                    alerter.error(e);
                }
            }
        }
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        // Only the master tenant reacts, because the resume call loops over all enabled tenants
        // itself.
        if (!MultitenancyInfoService.isMasterTenant()) {
            return; //only allow master tenant
        }

        if ("system.product.product.usage.enable.data.collection".equals(event.getName())) {
            // parseBoolean gives false for null or any text other than "true" in any case.
            // Disabling needs no action here, since the service checks the setting before each
            // send.
            boolean enableDataCollection = Boolean.parseBoolean(event.getNewValue());
            if (enableDataCollection) {
                productUsageService.resumeSendProductUsageBundleForEnabledTenants();
            }
        }
    }

}
