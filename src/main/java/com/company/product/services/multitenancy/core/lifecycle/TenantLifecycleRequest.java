package com.company.product.services.multitenancy.core.lifecycle;

import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;

/**
 * Tenant life cycle request.
 */
public class TenantLifecycleRequest {

    /**
     * Tenant ID.
     */
    private String tid;

    /**
     * The tenant name.
     */
    private String name;

    /**
     * Cause.
     */
    private MultitenancyConstants.STATE_CHANGE_REASON reason;

    /**
     * Associated license info.
     */
    private LicenseAllocationInfo licenseAllocationInfo;

    /**
     * Constructor.
     *
     * @param tid                   Tenant ID.
     * @param name                  The tenant name.
     * @param reason                Cause.
     * @param licenseAllocationInfo Associated license info.
     */
    public TenantLifecycleRequest(String tid, String name, MultitenancyConstants.STATE_CHANGE_REASON reason, LicenseAllocationInfo licenseAllocationInfo) {
        // Nothing is checked or copied here, so a null reason makes every isX check below return
        // false.
        this.tid = tid;
        this.name = name;
        this.reason = reason;
        this.licenseAllocationInfo = licenseAllocationInfo;
    }

    public LicenseAllocationInfo getLicenseAllocationInfo() {
        return licenseAllocationInfo;
    }

    public String getName() {
        return name;
    }

    public String getTid() {
        return tid;
    }

    public MultitenancyConstants.STATE_CHANGE_REASON getReason() {
        return reason;
    }

    public boolean isStartup() {
        // The constant is on the left so that a null reason gives false instead of throwing.
        return MultitenancyConstants.STATE_CHANGE_REASON.STARTUP.equals(reason);
    }

    public boolean isImport() {
        return MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason);
    }

    public boolean isSwitch() {
        return MultitenancyConstants.STATE_CHANGE_REASON.SWITCH.equals(reason);
    }

    /**
     * @return True if the target tenant is the master one.
     * @see MultitenancyInfoService#isMasterTenant(String)
     */
    public boolean isMasterTenant() {
        return MultitenancyInfoService.isMasterTenant(tid);
    }

    /**
     * @return True if multitenancy is disabled or the tenant in question is not the master one.
     * @see MultitenancyInfoService#isMultitenancyModeEnabled()
     * @see MultitenancyInfoService#isMasterTenant(String)
     */
    public boolean isNormalTenant() {
        // With multitenancy mode off, every tenant counts as normal, even one that isMasterTenant
        // would report as master.
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return !isMasterTenant();
        }
        return true;
    }

}
