/*
 * Once per server start, when the master tenant is enabled at startup, hands a cleanup request to
 * UsersService to remove users and Active Directory groups marked deleted.
 */
package com.company.product.services.security.user.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.security.user.core.call.RemoveDeletedUsersGroupsRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Once the master tenant has started, removes the users and groups left marked deleted.
 */
@Service
public class RemoveDeleteUsersGroupsEventHandlingService implements TenantLifecycleAware {

    @Autowired
    private UsersService usersService;

    /**
     * Other tenants, and enables that are not at startup, do nothing; the request comes from
     * buildAsyncIgnoreLocks.
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant() && request.isStartup()) {
            usersService.removeDeletedUsersGroups(RemoveDeletedUsersGroupsRequest.buildAsyncIgnoreLocks());
        }
    }
}
