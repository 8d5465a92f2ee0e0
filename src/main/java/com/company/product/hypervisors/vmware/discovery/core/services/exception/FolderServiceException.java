/*
 * Gives folder operations their own subtype of GenericServiceException. The four constructors pass
 * the message and cause unchanged to the parent, so the class holds no state; its only purpose is
 * a type that callers can catch separately.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Wraps any failure of the VMware Folder service so its callers handle a single exception type; the cause keeps the original error.
 */
public class FolderServiceException extends GenericServiceException {
    public FolderServiceException() {
    }

    public FolderServiceException(String message) {
        super(message);
    }

    public FolderServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public FolderServiceException(Throwable cause) {
        super(cause);
    }
}
