/*
 * Exception type for failures of the organization service. Each of the four constructors only
 * forwards its message, its cause or both to GenericServiceException, so how messages and causes
 * are kept and shown is decided by that superclass.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Wraps any failure of the vCloud OrganizationService so its callers handle a single exception type; the cause keeps the original error.
 */
public class OrganizationServiceException extends GenericServiceException {
    public OrganizationServiceException() {
    }

    public OrganizationServiceException(String message) {
        super(message);
    }

    public OrganizationServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public OrganizationServiceException(Throwable cause) {
        super(cause);
    }
}
