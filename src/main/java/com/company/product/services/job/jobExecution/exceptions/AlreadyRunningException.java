/*
 * Signals a refused job acceptance as a JobExecutionServiceException subtype, carrying a message
 * and no cause.
 */
package com.company.product.services.job.jobExecution.exceptions;

/**
 * Thrown by JobExecutionService.acceptJob when another runner already holds the job.
 */
public class AlreadyRunningException extends JobExecutionServiceException {

    public AlreadyRunningException(String message) {
        super(message);
    }
}
