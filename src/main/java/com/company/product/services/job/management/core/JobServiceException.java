/*
 * Gives job operations their own failure type, separate from other service failures; every
 * constructor hands its arguments to GenericServiceException unchanged.
 */
package com.company.product.services.job.management.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Checked exception of JobService; the constructors pass straight to GenericServiceException.
 */
public class JobServiceException extends GenericServiceException {
    /**
     * With no arguments, the superclass's no-argument constructor runs implicitly.
     */
    public JobServiceException() {
    }

    public JobServiceException(String message) {
        super(message);
    }

    public JobServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobServiceException(Throwable cause) {
        super(cause);
    }
}
