package com.company.product.api.services.multitenancy.remotetenant.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Answer of the MSP to the credentials of a remote tenant.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckRemoteTenantAuthorizationResponseDto extends AbstractConnectionResponse {
}
