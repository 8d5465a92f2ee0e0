/*
 * In multitenancy mode, keeps each tenant's live chat setting off whenever the master tenant has
 * it off. A tenant being enabled reads the master's value as master system and clears its own
 * setting if the master's is false. Turning the setting off in the master clears it in every
 * enabled local tenant, while turning it on there changes no tenant.
 */
package com.company.product.services.util.livechat.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class LiveChatEventHandlingService implements TenantLifecycleAware {
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Registering only at master startup adds the listeners once rather than once per enabled
        // tenant.
        if (request.isMasterTenant() && request.isStartup()) {
            alerter.addListenersForInstance(this);
        }
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && !request.isMasterTenant()) {
            // The closure's generic result is cast back to boolean; the read runs as master
            // system, so it sees the master's value, false when unset.
            boolean liveChatEnabledInMaster = (boolean) new RunAsClosure() {

                @Override
                public <T> T execute() {
                    return settingsService.getBooleanValue("system.live.chat.enable", Boolean.FALSE) ? (T) Boolean.TRUE : (T) Boolean.FALSE;
                }
            }.runAsMasterSystemNoException();
            if (!liveChatEnabledInMaster) {
                disableLiveChat(request.getTid());
            }
        }
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        // Acts only when the master tenant turns the setting off; Boolean.parseBoolean treats any
        // text other than true, in any case, as off.
        if (event.getName().equals("system.live.chat.enable")
                && MultitenancyInfoService.isMultitenancyModeEnabled()
                && MultitenancyInfoService.isMasterTenant()
                && !Boolean.parseBoolean(event.getNewValue())) {
            alerter.l7info("services.live.chat.disabling");
            Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();
            for (String tid : tenants.keySet()) {
                disableLiveChat(tid);
            }
        }
    }

    /**
     * Runs setValue as system inside the given tenant's context, so only that tenant's setting is
     * written to false.
     */
    private void disableLiveChat(String tid) {
        new RunAsClosure() {

            @Override
            public <T> T execute() throws Exception {
                settingsService.setValue("system.live.chat.enable", Boolean.FALSE.toString());
                return null;
            }
        }.runAsSystemNoException(tid);
    }
}
