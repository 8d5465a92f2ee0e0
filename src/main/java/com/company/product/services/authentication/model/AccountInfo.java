/*
 * A serializable view of the account an action runs as: the user id, the tenant identifier, and
 * tests on both.
 */
package com.company.product.services.authentication.model;

import java.io.Serializable;

/**
 * The user and tenant an action runs for.
 */
public interface AccountInfo extends Serializable {

    Long getUserId();

    String getTenantIdentifier();

    boolean hasTenant();

    boolean belongsToTenant(String tenantIdentifier);

    boolean isMasterTenant();

    boolean isSystemUser();

    boolean isAnonymousUser();
}
