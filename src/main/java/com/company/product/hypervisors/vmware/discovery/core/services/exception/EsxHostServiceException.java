/*
 * Gives ESX host operations their own subtype of GenericServiceException. Each of the four
 * constructors only forwards its message and cause to the parent, so the class adds nothing except
 * a type that a catch block can match.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Wraps any failure of the VMware EsxHost service so its callers handle a single exception type; the cause keeps the original error.
 */
public class EsxHostServiceException extends GenericServiceException {
    public EsxHostServiceException() {
    }

    public EsxHostServiceException(String message) {
        super(message);
    }

    public EsxHostServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public EsxHostServiceException(Throwable cause) {
        super(cause);
    }
}
