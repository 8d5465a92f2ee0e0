package com.company.product.services.multitenancy.core.integration;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;

/**
 * Return an empty list when nothing refers to the entity. Any element returned leads to an
 * exception shown to the user.
 */
public interface TenantReferenceAware {

    /**
     * this method will be called for given tenant when we want to remove some entity
     * if some other entity (which belongs to other tenant) contains TenantReference pointing
     * to this entity the exception with message from that entity will be presented to user
     */
    List<? extends Identifiable> getReferences(Tenant tenant) throws GenericServiceException;

}
