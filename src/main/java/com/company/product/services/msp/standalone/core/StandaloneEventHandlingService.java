/*
 * Keeps the standalone socket connection in line with the installed license when multitenant mode
 * is off. On startup, tenantEnable registers this instance's listeners with the alerter and
 * applies the license. Later, each NewLicenseInstalledEvent applies it again. If ALLOW_ADD_MSP is
 * granted, the connection and check threads are set up and the license alarm is dismissed; if not,
 * the connection service is shut down.
 */
package com.company.product.services.msp.standalone.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.msp.standalone.event.STLicenseNotSupportedAlarm;
import com.company.product.services.msp.standalone.socket.StandaloneSocketConnectionService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class StandaloneEventHandlingService implements TenantLifecycleAware {
    private final LicensingService licensingService;
    private final StandaloneSocketConnectionService standaloneSocketConnectionService;
    private final BrandingResolver brandingResolver;

    @Qualifier("AlerterMSPConnection")
    private final Alerter alerter;

    @Qualifier("SettingsService")
    private final SettingsService settingsService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Only the startup enable in standalone mode does this setup; later enables and
        // multitenant installations leave the connection service alone.
        if (!MultitenancyInfoService.isMultitenancyModeEnabled() && request.isStartup()) {
            alerter.addListenersForInstance(this);
            updateStandaloneListeningState(true);
        }
    }

    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return;
        }
        updateStandaloneListeningState(false);
    }

    private void updateStandaloneListeningState(boolean startup) {
        boolean canDo = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_ADD_MSP, false);
        // Boolean.TRUE.equals treats a null result as not connected.
        boolean isConnected = Boolean.TRUE.equals(standaloneSocketConnectionService.isConnected());
        // At startup no alarm is raised even without the license. Only a license change that
        // revokes ALLOW_ADD_MSP while connected disconnects and raises STLicenseNotSupportedAlarm,
        // before the shutdown below. Example: a new license without the right gives startup false,
        // isConnected true and canDo false, so disconnect, then alarm, then shutdown.
        if (!startup && isConnected && !canDo) {
            standaloneSocketConnectionService.disconnect(alerter, settingsService);
            alerter.alarmWarning(EventConstants.SOURCE.MSP, new STLicenseNotSupportedAlarm(brandingResolver.getProductSalesEmail()));
        }

        if (!canDo) {
            standaloneSocketConnectionService.shutdown();
        } else {
            // Failures in starting the threads are reported through the alerter and not rethrown.
            // In that case the license alarm is not dismissed, and the caller carries on.
            try {
                standaloneSocketConnectionService.setupConnectionThread();
                standaloneSocketConnectionService.setupCheckConnectThread();
                alerter.dismissAlarmsWithName(new Class[]{STLicenseNotSupportedAlarm.class});
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    public StandaloneEventHandlingService(LicensingService licensingService,
            StandaloneSocketConnectionService standaloneSocketConnectionService, BrandingResolver brandingResolver,
            @Qualifier("AlerterMSPConnection") Alerter alerter,
            @Qualifier("SettingsService") SettingsService settingsService) {
        this.licensingService = licensingService;
        this.standaloneSocketConnectionService = standaloneSocketConnectionService;
        this.brandingResolver = brandingResolver;
        this.alerter = alerter;
        this.settingsService = settingsService;
    }

}
