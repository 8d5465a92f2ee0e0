/*
 * A GenericServiceException subtype whose constructors pass any given message and cause straight
 * to the matching parent constructor; the no-argument form passes neither.
 */
package com.company.product.services.multitenancy.tenant;

import com.company.product.services.core.service.GenericServiceException;

public class TenantServiceException extends GenericServiceException {

    public TenantServiceException() {
    }

    public TenantServiceException(String message) {
        super(message);
    }

    public TenantServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TenantServiceException(Throwable cause) {
        super(cause);
    }
}
