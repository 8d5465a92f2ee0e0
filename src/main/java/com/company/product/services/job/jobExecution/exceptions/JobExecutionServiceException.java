/*
 * Service-layer exception that adds no fields to GenericServiceException; its four constructors
 * forward an optional message and cause unchanged, so it is caught wherever
 * GenericServiceException is handled.
 */
package com.company.product.services.job.jobExecution.exceptions;

import com.company.product.services.core.service.GenericServiceException;

public class JobExecutionServiceException
        extends GenericServiceException {
    public JobExecutionServiceException() {
        super();
    }

    public JobExecutionServiceException(String s) {
        super(s);
    }

    public JobExecutionServiceException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public JobExecutionServiceException(Throwable throwable) {
        super(throwable);
    }
}
