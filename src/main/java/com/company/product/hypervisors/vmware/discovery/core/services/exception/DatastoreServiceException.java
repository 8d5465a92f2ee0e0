/*
 * Gives datastore operations their own subtype of GenericServiceException. The four constructors
 * only forward the message and cause to the parent, so the class holds no extra state; it only
 * adds a distinct type for catch blocks.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Wraps any failure of the VMware Datastore service so its callers handle a single exception type; the cause keeps the original error.
 */
public class DatastoreServiceException extends GenericServiceException {
    public DatastoreServiceException() {
    }

    public DatastoreServiceException(String message) {
        super(message);
    }

    public DatastoreServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public DatastoreServiceException(Throwable cause) {
        super(cause);
    }
}
