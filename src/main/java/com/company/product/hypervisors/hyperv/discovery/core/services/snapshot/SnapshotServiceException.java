/*
 * Failure type of the snapshot services; SnapshotService.discover wraps every throwable it meets
 * in it through the constructor that takes only a cause.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.snapshot;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure type for snapshot services. The constructors mirror the parent's, and the no-argument
 * one calls its default constructor implicitly.
 */
public class SnapshotServiceException extends GenericServiceException {

    public SnapshotServiceException() {
    }

    public SnapshotServiceException(String message) {
        super(message);
    }

    public SnapshotServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SnapshotServiceException(Throwable cause) {
        super(cause);
    }

}
