/*
 * Exception thrown by JobObjectService methods, with the usual four constructors that pass a
 * message and/or cause on to GenericServiceException.
 */
package com.company.product.services.job.management.core;

import com.company.product.services.core.service.GenericServiceException;

public class JobObjectServiceException extends GenericServiceException {

    public JobObjectServiceException() {
    }

    public JobObjectServiceException(String message) {
        super(message);
    }

    public JobObjectServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobObjectServiceException(Throwable cause) {
        super(cause);
    }
}
