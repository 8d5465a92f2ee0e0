/*
 * Exception type for the AD domain service layer; each constructor passes its message and cause
 * unchanged to GenericServiceException, so it carries no state of its own.
 */
package com.company.product.services.security.ad.addomain.core;

import com.company.product.services.core.service.GenericServiceException;

public class AdDomainServiceException extends GenericServiceException {

    public AdDomainServiceException() {
        super();
    }

    public AdDomainServiceException(String message) {
        super(message);
    }

    public AdDomainServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public AdDomainServiceException(Throwable cause) {
        super(cause);
    }
}
