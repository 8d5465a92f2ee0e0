package com.company.product.services.reporting.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Error type of the reporting service.
 */
public class ReportingServiceException extends GenericServiceException {

    public ReportingServiceException() {
        super();
    }

    public ReportingServiceException(String message) {
        super(message);
    }

    public ReportingServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReportingServiceException(Throwable cause) {
        super(cause);
    }
}
