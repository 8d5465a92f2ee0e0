package com.company.product.services.multitenancy.core.lifecycle;

import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;

/**
 * Tenant life cycle request for tenant removal.
 */
public class TenantRemoveLifecycleRequest extends TenantLifecycleRequest {

    /**
     * Whether the tenant is to be physically destroyed.
     */
    private boolean destroy;

    /**
     * Constructor.
     *
     * @param tid                   Tenant ID.
     * @param name                  The tenant name.
     * @param reason                Cause.
     * @param licenseAllocationInfo Associated license info.
     * @param destroy               Whether the tenant is to be physically destroyed.
     */
    public TenantRemoveLifecycleRequest(String tid, String name, MultitenancyConstants.STATE_CHANGE_REASON reason, LicenseAllocationInfo licenseAllocationInfo, boolean destroy) {
        // Reason and license info are kept by the base class; destroy is the only removal-specific
        // field, so handlers must have this subtype to read it.
        super(tid, name, reason, licenseAllocationInfo);
        this.destroy = destroy;
    }

    public boolean isDestroy() {
        return destroy;
    }

}
