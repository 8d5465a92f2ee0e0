/*
 * Clears a remote tenant's remote connection info when the tenant is freed and removed, saving the
 * tenant through the injected resolver; local tenants and tenants that hold no such info are left
 * untouched and nothing is saved.
 */
package com.company.product.services.multitenancy.socket;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.multitenancy.core.integration.TenantReferenceToAware;
import com.company.product.services.multitenancy.tenant.model.RemoteTenantInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import org.springframework.stereotype.Service;

@Service
public class RemoteTenantInfoService implements TenantReferenceToAware {

    private final GenericResolver gr;

    @Override
    public void freeTenantAndRemove(Tenant tenant) {
        if (!tenant.isRemoteTenant())
            return;
        RemoteTenantInfo remoteTenantInfo = tenant.getRemoteTenantInfo();
        if (remoteTenantInfo != null) {
            // The reference is cleared on the tenant before saving, so the stored tenant no longer
            // points to the info.
            tenant.setRemoteTenantInfo(null);
            gr.save(tenant);
        }
    }

    public RemoteTenantInfoService(GenericResolver gr) {
        this.gr = gr;
    }
}
