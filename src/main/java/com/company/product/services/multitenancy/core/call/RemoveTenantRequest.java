/*
 * Asks for removal of a tenant, with a destroy flag and a remote-tenant flag. All three values are
 * fixed in the constructor and there are no setters.
 */
package com.company.product.services.multitenancy.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.multitenancy.tenant.model.Tenant;

public class RemoveTenantRequest extends AsyncSupportedRequest{
    private Tenant tenant;
    private boolean destroy;
    private boolean remoteTenant;

    public Tenant getTenant() {
        return tenant;
    }

    public boolean isDestroy() {
        return destroy;
    }

    public boolean isRemoteTenant() {
        return remoteTenant;
    }

    /**
     * The two boolean arguments sit side by side, so swapping destroy and remoteTenant at a call
     * site compiles without error.
     */
    public RemoveTenantRequest(Tenant tenant, boolean destroy, boolean remoteTenant) {
        this.tenant = tenant;
        this.destroy = destroy;
        this.remoteTenant = remoteTenant;
    }
}
