package com.company.product.services.multitenancy.core.integration;

import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.multitenancy.tenant.model.Tenant;

/**
 * Implementations drop what they hold for a tenant before it is deleted.
 */
public interface AssignToTenantAware {

    /**
     * this method will be called when tenant is being removed (deleted)
     */
    void removeReference(Tenant tenant) throws GenericServiceException;

}
