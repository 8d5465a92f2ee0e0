/*
 * Gives network operations their own subtype of GenericServiceException. The four constructors
 * only pass the message and cause to the parent, so the class adds nothing except a distinct type
 * that a catch block can match.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Wraps any failure of the VMware Network service so its callers handle a single exception type; the cause keeps the original error.
 */
public class NetworkServiceException extends GenericServiceException {
    public NetworkServiceException() {
    }

    public NetworkServiceException(String message) {
        super(message);
    }

    public NetworkServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public NetworkServiceException(Throwable cause) {
        super(cause);
    }
}
