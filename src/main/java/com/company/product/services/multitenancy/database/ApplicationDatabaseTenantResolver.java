/*
 * Gives Hibernate the current tenant identifier from MultitenancyInfoService, passing an empty
 * value through unchanged, and returns true so Hibernate checks existing current sessions against
 * it.
 */
package com.company.product.services.multitenancy.database;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import org.hibernate.context.spi.CurrentTenantIdentifierResolver;
import org.springframework.stereotype.Service;

@Service("applicationDatabaseTenantResolver")
public class ApplicationDatabaseTenantResolver implements CurrentTenantIdentifierResolver {

    @Override
    public String resolveCurrentTenantIdentifier() {
        return MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
    }

    @Override
    public boolean validateExistingCurrentSessions() {
        return true;
    }

}
