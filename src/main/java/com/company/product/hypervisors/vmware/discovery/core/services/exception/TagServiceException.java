/*
 * Gives tag operations their own subtype of GenericServiceException. The four constructors only
 * forward the message and cause to the parent, so the class adds nothing except a distinct type
 * that a catch block can match.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Wraps any failure of the VMware Tag service so its callers handle a single exception type; the cause keeps the original error.
 */
public class TagServiceException extends GenericServiceException {
    public TagServiceException() {
    }

    public TagServiceException(String message) {
        super(message);
    }

    public TagServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TagServiceException(Throwable cause) {
        super(cause);
    }
}
