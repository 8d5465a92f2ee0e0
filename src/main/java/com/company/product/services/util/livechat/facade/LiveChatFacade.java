/*
 * Exposes to remote clients whether live chat is turned on for the master tenant, reading the
 * setting in the master tenant's context.
 */
package com.company.product.services.util.livechat.facade;

import com.company.product.api.services.util.livechat.LiveChatManagement;
import com.company.product.api.services.util.livechat.LiveChatManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.settings.core.SettingsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(LiveChatManagement.class)
public class LiveChatFacade implements LiveChatManagement {

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Callers need the live chat configuration view permission; the read runs as the master
     * tenant, so even a tenant caller gets the master's value, false when unset.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @RunAsMasterTenant
    @Secured("PERMISSION_VIEW_LIVE_CHAT_CONFIGURATION")
    public boolean isEnabledForMasterTenant() throws LiveChatManagementException {
        try {
            return settingsService.getBooleanValue("system.live.chat.enable", Boolean.FALSE);
        } catch (Throwable t) {
            throw new LiveChatManagementException(t);
        }
    }
}
