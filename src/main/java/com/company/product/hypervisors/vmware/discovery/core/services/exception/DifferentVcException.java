/*
 * Declares a distinct subtype of GenericServiceException with the usual four constructors, each
 * passing its message and cause straight to the parent. It carries no fields of its own, only its
 * type.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown when an updated discovery item now points at a vCenter that another discovery item already holds.
 */
public class DifferentVcException extends GenericServiceException {
    public DifferentVcException() {
    }

    public DifferentVcException(String message) {
        super(message);
    }

    public DifferentVcException(String message, Throwable cause) {
        super(message, cause);
    }

    public DifferentVcException(Throwable cause) {
        super(cause);
    }
}
