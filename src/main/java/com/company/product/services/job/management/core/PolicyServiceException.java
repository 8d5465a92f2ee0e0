/*
 * Gives policy operations their own failure type; each constructor forwards its message and cause
 * unchanged to GenericServiceException.
 */
package com.company.product.services.job.management.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Checked exception of PolicyService.
 */
public class PolicyServiceException extends GenericServiceException {
    /**
     * With no arguments, the superclass's no-argument constructor runs implicitly.
     */
    public PolicyServiceException() {
    }

    public PolicyServiceException(String message) {
        super(message);
    }

    public PolicyServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PolicyServiceException(Throwable cause) {
        super(cause);
    }
}
