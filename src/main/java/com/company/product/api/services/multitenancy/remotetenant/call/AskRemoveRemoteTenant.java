/*
 * Carries the two UUIDs that name a remote tenant in a removal request; the chainable setters
 * return the object itself.
 */
package com.company.product.api.services.multitenancy.remotetenant.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks the MSP to forget the remote tenant.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AskRemoveRemoteTenant {
    private String tenantUuid;
    private String stUuid;
}
