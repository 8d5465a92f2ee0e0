/*
 * Contract for items that can be cloned into a target tenant, updated from another item, and
 * report their master tenant vid.
 */
package com.company.product.services.multitenancy.core.integration;

import com.company.product.services.core.model.Identifiable;

public interface CanAssignToTenant {

    Identifiable cloneInstance(String toTenantId);


    Identifiable updateItem(Identifiable fromItem);


    String getMasterTenantVid();

}
