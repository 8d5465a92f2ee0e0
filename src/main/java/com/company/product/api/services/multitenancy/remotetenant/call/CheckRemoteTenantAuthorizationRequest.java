/*
 * Bundles a remote tenant's login with its identifying UUIDs and product version into one
 * chainable request for the authorization check.
 */
package com.company.product.api.services.multitenancy.remotetenant.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Credentials a remote tenant connects with, and the UUIDs that tie it to its tenant.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckRemoteTenantAuthorizationRequest {
    private String username;
    private String password;
    private String tenantUuid;
    private String stUuid;
    private String productVersion;
}
