/*
 * Gives failures of the job statistics service their own checked exception type, which callers can
 * catch apart from other GenericServiceException subclasses; it holds no state of its own.
 */
package com.company.product.services.job.jobStatistics;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Checked exception of JobStatisticsService; the constructors pass straight to
 * GenericServiceException.
 */
public class JobStatisticsServiceException extends GenericServiceException {
    public JobStatisticsServiceException() {
    }

    public JobStatisticsServiceException(String message) {
        super(message);
    }

    public JobStatisticsServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobStatisticsServiceException(Throwable cause) {
        super(cause);
    }
}
