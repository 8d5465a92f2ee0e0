/*
 * Gives datacenter operations their own subtype of GenericServiceException. The four constructors
 * only pass the message and cause up to the parent, so the class adds no state; it exists so that
 * a catch block can match it by type.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Wraps any failure of the VMware Datacenter service so its callers handle a single exception type; the cause keeps the original error.
 */
public class DatacenterServiceException extends GenericServiceException {
    public DatacenterServiceException() {
    }

    public DatacenterServiceException(String message) {
        super(message);
    }

    public DatacenterServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public DatacenterServiceException(Throwable cause) {
        super(cause);
    }
}
