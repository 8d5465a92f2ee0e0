/*
 * Asks for a tenant to be enabled or disabled, with a state-change reason and a remote-tenant
 * flag. It extends AsyncSupportedRequest and adds only chained setters.
 */
package com.company.product.services.multitenancy.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.tenant.model.Tenant;

public class EnableTenantRequest extends AsyncSupportedRequest {
    private Tenant tenant;
    /**
     * True asks for enabling. It defaults to false, so a request built without setEnable(true)
     * asks for disabling.
     */
    private boolean enable;
    /**
     * This stays null unless setReason is called. Readers must allow for a missing reason.
     */
    private MultitenancyConstants.STATE_CHANGE_REASON reason;
    private boolean remoteTenant;

    public Tenant getTenant() {
        return tenant;
    }

    public boolean isEnable() {
        return enable;
    }

    public MultitenancyConstants.STATE_CHANGE_REASON getReason() {
        return reason;
    }

    public boolean isRemoteTenant() {
        return remoteTenant;
    }

    public EnableTenantRequest setTenant(Tenant tenant) {
        this.tenant = tenant;
        return this;
    }

    public EnableTenantRequest setEnable(boolean enable) {
        this.enable = enable;
        return this;
    }

    public EnableTenantRequest setReason(MultitenancyConstants.STATE_CHANGE_REASON reason) {
        this.reason = reason;
        return this;
    }

    public EnableTenantRequest setRemoteTenant(boolean remoteTenant) {
        this.remoteTenant = remoteTenant;
        return this;
    }
}
