/*
 * Carries the inputs for building a usage bundle: a user, a transfer type, an uninstall flag and a
 * tenant. Each setter stores its value and returns this, so a request can be filled in one chained
 * expression. No field is checked or defaulted here, so unset references stay null and the flag
 * stays false.
 */
package com.company.product.services.productusage.call;

import com.company.product.api.support.productUsageBundle.ProductUsageBundleConstants;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.multitenancy.tenant.model.Tenant;

public class CreateProductUsageBundleRequest {
    private User user;
    private ProductUsageBundleConstants.TRANSFER_TYPE transferType;
    private boolean isUninstall;
    private Tenant tenant;

    public User getUser() {
        return user;
    }

    public CreateProductUsageBundleRequest setUser(User user) {
        this.user = user;
        return this;
    }

    public ProductUsageBundleConstants.TRANSFER_TYPE getTransferType() {
        return transferType;
    }

    public CreateProductUsageBundleRequest setTransferType(ProductUsageBundleConstants.TRANSFER_TYPE transferType) {
        this.transferType = transferType;
        return this;
    }

    public boolean isUninstall() {
        return isUninstall;
    }

    /**
     * The parameter is named uninstall but the field is isUninstall, which is also what the getter
     * isUninstall() returns.
     */
    public CreateProductUsageBundleRequest setUninstall(boolean uninstall) {
        isUninstall = uninstall;
        return this;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public CreateProductUsageBundleRequest setTenant(Tenant tenant) {
        this.tenant = tenant;
        return this;
    }
}
