/*
 * Service exception for tag operations; each constructor hands its message and cause straight to
 * GenericServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class TagServiceException extends GenericServiceException {
    public TagServiceException() {
        super();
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
