/*
 * Gives datastore cluster operations their own subtype of GenericServiceException. Every
 * constructor hands its message and cause unchanged to the parent, so the class holds no state and
 * only adds a type that callers can catch on its own.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Wraps any failure of the VMware DatastoreCluster service so its callers handle a single exception type; the cause keeps the original error.
 */
public class DatastoreClusterServiceException extends GenericServiceException {
    public DatastoreClusterServiceException() {
    }

    public DatastoreClusterServiceException(String message) {
        super(message);
    }

    public DatastoreClusterServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public DatastoreClusterServiceException(Throwable cause) {
        super(cause);
    }
}
