/*
 * Turns tenant lifecycle, license, limited-mode, product-update, setting and branding events into
 * calls on MspConnectionService, and owns the thread that pings remote tenants. When the master
 * tenant is enabled at startup, it registers its event handlers with the alerter and reconciles
 * the listening state with the license. On every master-tenant enable it restarts the ping thread,
 * while disabling the master tenant or starting a product update stops it. updateMspListeningState
 * compares whether remote tenants are allowed with whether the socket listens, then starts or
 * shuts down listening and dismisses or raises a license alarm. The last listening port is kept in
 * a static field, so only a real port change triggers a restart.
 */
package com.company.product.services.msp.msp.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.autoupdate.core.event.UpdateProductStartedEvent;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.branding.core.model.BrandingInfo;
import com.company.product.services.branding.event.BrandingChangedEvent;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.LimitedModeEnter;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.msp.msp.event.MspLicenseNotSupportedAlarm;
import com.company.product.services.msp.msp.event.MspStartListeningConnectionEvent;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The Class MspEventHandlingService reacts to tenant lifecycle, licensing, setting and branding
 * events and keeps the MSP connection and the remote tenant ping thread in the matching state
 */
@Service
public class MspEventHandlingService implements TenantLifecycleAware {

    @Qualifier("AlerterMSPConnection")
    private final Alerter alerter;

    private final LicensingService licensingService;
    private final MspConnectionService mspConnectionService;
    private final BrandingResolver brandingResolver;
    @Qualifier("SettingsService")
    private final SettingsService settingsService;

    /**
     * Last port taken from a setting-changed event, shared by all instances. It is -1 until the
     * first change, so the first event counts as a change unless its value is -1.
     */
    private static volatile int mspListeningPort = -1 ;
    /**
     * Null while no ping thread is held. Each scheduling replaces it and each shutdown clears it.
     */
    private PingRemoteTenantsThread remoteTenantPingThread;


    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Only the master tenant in multi-tenant mode reacts; other tenants do nothing here.
        if(MultitenancyInfoService.isMultitenancyModeEnabled() && request.isMasterTenant()){
            if(request.isStartup()){
                // Only at startup are handlers registered and listening reconciled with
                // startup=true. Then an allowed license always starts listening, while a missing
                // one does nothing, with no shutdown and no alarm. A later enable only restarts
                // the ping thread.
                alerter.addListenersForInstance(this);
                updateMspListeningState(true, false);
            }
            schedulePeriodicPingForRemoteTenants();
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // The null check keeps shutdownPingThread from being called when no thread is held.
        if(request.isMasterTenant() && remoteTenantPingThread != null){
            shutdownPingThread();
        }
    }

    private void schedulePeriodicPingForRemoteTenants() {
        // Any running thread is stopped first, so the service holds at most one ping thread.
        if(remoteTenantPingThread != null) {
            shutdownPingThread();
        }

        remoteTenantPingThread = new PingRemoteTenantsThread(mspConnectionService, alerter);
        remoteTenantPingThread.start();
    }

    private void shutdownPingThread() {
        // The thread is passed to its own shutdown with no stop action and a localized message.
        remoteTenantPingThread.shutdown(remoteTenantPingThread, null/*nothing for stopping*/, Lang.get("services.msp.task.ping.stop"));
        // Cleared so that tenantDisable and the next scheduling see that no thread is held.
        remoteTenantPingThread = null;
    }

    /**
     * reruns connection after NewLicenseInstalledEvent
     */
    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
        // The master check uses the tenant from the event, not the current context.
        if(!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier()))
            return;
        // Since this is not startup, nothing happens when the license permission already matches
        // the listening state. A license that grants remote tenants starts listening, and one that
        // removes them shuts it down and raises the alarm.
        updateMspListeningState(false, false);
    }

    @EventListener
    private void onUpdateProductStartedEvent(UpdateProductStartedEvent event) {
        if(!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant())
            return;
        shutdownPingThread();
    }

    /**
     * shuts down MSP connection at limited mode enter
     */
    @EventListener
    private void onLimitedModeEnter(LimitedModeEnter event) {
        if(!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant())
            return;
        // Limited mode forces the permission to false, so a listening socket is shut down and the
        // alarm raised even when the license allows remote tenants.
        updateMspListeningState(false, true);
    }




    @EventListener
    private void onMspPortSetupReady(MspStartListeningConnectionEvent event){
        // The configured port is read from settings, and a restart happens only if the socket is
        // not already running on it.
        Integer settingPort = settingsService.getIntegerValue("system.msp.console.listening.port");
        if(!RemoteTenantConnectionInfoService.isRunningWith(settingPort)){
            mspConnectionService.restart(new MSPConnectionRequest().setPortChanged(settingPort));
        }
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event){
        // Only the master tenant reacts. Multi-tenant mode is not checked here, but restart checks
        // it before doing anything.
        if (!MultitenancyInfoService.isMasterTenant())
            return;
        if (event.is("system.msp.console.listening.port")){
            // For example, a change from 9000 to 9001 stores 9001 and calls onPortChanged(9001),
            // while a repeat of 9001 does nothing. A non-numeric value makes parseInt throw out of
            // the handler.
            int newMspListeningPort = Integer.parseInt( event.getNewValue() );
            if( newMspListeningPort != mspListeningPort ){
                // The field is updated before the restart attempt, so if onPortChanged skips the
                // restart, a later event with the same port will not retry it.
                mspListeningPort = newMspListeningPort;
                mspConnectionService.onPortChanged(mspListeningPort );
            }
        }
    }

    @EventListener
    private void onBrandingChanged(BrandingChangedEvent event){
        if(!MultitenancyInfoService.isMultitenancyModeEnabled())
            return;
        updateBrandingForAllRemoteTenants();
    }

    private void updateBrandingForAllRemoteTenants(){
        // Without the remote-tenant license, branding changes are not sent to any tenant.
        boolean canDo = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_REMOTE_TENANT, false);
        if(!canDo)
            return;
        try {
            BrandingInfo webSettings = brandingResolver.getWebSettings();
            // The product name comes from the resolver, and the contact data and website from its
            // web settings. Together they form one MSPInfo that is sent to every connected tenant.
            MSPInfo mspInfo = new MSPInfo().setName(brandingResolver.getProductName())
                    .setContactEmail( webSettings.getContactEmail())
                    .setContactPhone( webSettings.getContactPhone())
                    .setWebsite(webSettings.getWebsiteUrl());
            mspConnectionService.updateMSPInfoForAllRemoteTenants(mspInfo);
        } catch (Throwable t){
            alerter.error(t);
        }
    }

    private void updateMspListeningState(boolean startup,boolean isOnLimitedMode) {
        // Remote tenants count as allowed only when licensed and not in limited mode; this is then
        // compared with whether the socket listens.
        boolean canDo = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_REMOTE_TENANT, false)  && !isOnLimitedMode;
        boolean mspListening = RemoteTenantConnectionInfoService.isMSPListening();
        // Outside startup, nothing is done when the two already agree, for example when licensed
        // and listening, or unlicensed and stopped.
        if(!startup && canDo==mspListening){
            return;
        }
        try {
            if(!canDo){
                // At startup with no permission nothing runs. Otherwise listening stops and a
                // warning alarm with the product sales email is raised.
                if(!startup){
                    mspConnectionService.shutdown(MSPConnectionRequest.MSPInstallmentType.OTHERS);
                    alerter.alarmWarning(EventConstants.SOURCE.MT, new MspLicenseNotSupportedAlarm(brandingResolver.getProductSalesEmail()));
                }
            } else {
                // Earlier license alarms are dismissed before listening starts.
                alerter.dismissAlarmsWithName(MspLicenseNotSupportedAlarm.class);
                mspConnectionService.start();
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }



    /**
     * Constructor injection, where the qualifiers pick the MSP connection alerter and the settings
     * service bean.
     */
    public MspEventHandlingService( @Qualifier("AlerterMSPConnection") Alerter alerter, LicensingService licensingService, MspConnectionService mspConnectionService, BrandingResolver brandingResolver, @Qualifier("SettingsService") SettingsService settingsService) {
        this.alerter = alerter;
        this.licensingService = licensingService;
        this.mspConnectionService = mspConnectionService;
        this.brandingResolver = brandingResolver;
        this.settingsService = settingsService;
    }
}
