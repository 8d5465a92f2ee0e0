/*
 * Exception type for job schedule properties service failures. Each constructor with arguments
 * passes its message and/or cause straight to GenericServiceException.
 */
package com.company.product.services.job.management.core;

import com.company.product.services.core.service.GenericServiceException;

public class JobSchedulePropertiesServiceException extends GenericServiceException {
    /**
     * Calls the base class's no-argument constructor implicitly.
     */
    public JobSchedulePropertiesServiceException() {
    }

    public JobSchedulePropertiesServiceException(String message) {
        super(message);
    }

    public JobSchedulePropertiesServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobSchedulePropertiesServiceException(Throwable cause) {
        super(cause);
    }
}
