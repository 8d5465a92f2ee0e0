/*
 * A GenericServiceException subtype with four constructors, each handing the given message, cause
 * or both straight to the matching parent constructor; the no-argument form passes neither.
 */
package com.company.product.services.multitenancy.discovery;

import com.company.product.services.core.service.GenericServiceException;

public class TenantDiscoveryServiceException extends GenericServiceException {

    public TenantDiscoveryServiceException() {
    }

    public TenantDiscoveryServiceException(String message) {
        super(message);
    }

    public TenantDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TenantDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
