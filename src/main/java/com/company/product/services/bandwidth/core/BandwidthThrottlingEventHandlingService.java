/*
 * Keeps bandwidth throttling in step with tenant startup, setting changes, license events and job
 * removal. At master-tenant startup it reads three boolean settings and pushes them into static
 * JobTicket flags. A later change to any one of those settings updates just that flag, and a
 * frequency change is forwarded to the allocation service. Losing the throttling license, or
 * entering limited mode, disables every stored rule through BandwidthThrottlingService, and a
 * removed job's identifier is stripped from all per-job rules.
 */
package com.company.product.services.bandwidth.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.job.management.core.events.JobRemovedEvent;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.LimitedModeEnter;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;
import com.nakivo.nbr.controller.job.JobTicket;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class BandwidthThrottlingEventHandlingService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterBandwidthThrottling")
    private Alerter alerter;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private BandwidthThrottlingService bandwidthThrottlingService;

    @Autowired
    private BandwidthAllocationService bandwidthAllocationService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;


    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Other tenants, and enables outside startup, do nothing here.
        if (request.isStartup() && request.isMasterTenant()) {
            alerter.addListenersForInstance(this);
            // Each setting defaults to true when unset, so reading, writing and transfer are
            // throttled unless switched off.
            applyBandwidthThrottlingSettings(
                    settingsService.getBooleanValue("system.job.bandwidth.throttling.source", true),
                    settingsService.getBooleanValue("system.job.bandwidth.throttling.target", true),
                    settingsService.getBooleanValue("system.job.bandwidth.throttling.network", true)
            );
        }
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        // Setting changes are ignored outside the master tenant, as at startup.
        if (!MultitenancyInfoService.isMasterTenant()) { return; }

        if (event.is("system.bandwidth.throttling.frequency")) {
            // Integer.parseInt throws NumberFormatException on a non-numeric value, and that
            // exception propagates out of this listener.
            bandwidthAllocationService.applySchedule(Integer.parseInt(event.getNewValue()));
        } else if (event.is("system.job.bandwidth.throttling.source")) {
            // Boolean.valueOf yields true only for "true" in any letter case: "TRUE" enables the
            // flag, while "yes", "1" or null disable it.
            boolean newValue = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));
            JobTicket.setThrottleDataReading(newValue);
        } else if (event.is("system.job.bandwidth.throttling.target")) {
            boolean newValue = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));
            JobTicket.setThrottleDataWriting(newValue);
        } else if (event.is("system.job.bandwidth.throttling.network")) {
            boolean newValue = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));
            JobTicket.setThrottleDataTransfer(newValue);
        }
    }

    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
        // In multitenancy mode a license installed for the master tenant leaves rules untouched;
        // every other case reaches the license check.
        if (MultitenancyInfoService.isMultitenancyModeEnabled() &&
            MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
            return;
        }
        // disableAllRules reports its own failures to the alerter, so nothing is thrown here.
        if (!licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_BANDWIDTH_THROTTLING, true)) {
            bandwidthThrottlingService.disableAllRules();
        }
    }

    @EventListener
    private void onLimitedModeEnter(LimitedModeEnter event) {
        // Rules are disabled on limited mode only for a single-tenant installation running as the
        // master tenant.
        if (MultitenancyInfoService.isMasterTenant() &&
            !MultitenancyInfoService.isMultitenancyModeEnabled()) {
            bandwidthThrottlingService.disableAllRules();
        }
    }

    @EventListener
    private void onJobRemoved(JobRemovedEvent event) {
        try {
            String targetVid = event.getJobVid();
            // An empty rule-id list matches no rule, so setRuleTarget removes this job's
            // identifier from every per-job rule.
            bandwidthThrottlingService.setRuleTarget(targetVid, Collections.emptyList());
        } catch (Throwable t) {
            // Failures are reported, not rethrown, so the listener returns normally even if
            // cleanup fails.
            alerter.error(t);
        }

    }

    /**
     * Sets all three flags together, whereas onSettingChanged changes them one at a time.
     */
    private void applyBandwidthThrottlingSettings(boolean throttleDataReading,
                                                  boolean throttleDataWriting,
                                                  boolean throttleDataTransfer) {
        JobTicket.setThrottleDataReading(throttleDataReading);
        JobTicket.setThrottleDataWriting(throttleDataWriting);
        JobTicket.setThrottleDataTransfer(throttleDataTransfer);
    }
}
