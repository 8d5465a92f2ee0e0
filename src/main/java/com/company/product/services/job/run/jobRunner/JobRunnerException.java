/*
 * Checked exception that JobRunnerService.start throws, either with its own message or wrapping
 * any other failure of the run.
 */
package com.company.product.services.job.run.jobRunner;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of a job run or of one of its processing actions; the message is shown to the user.
 */
public class JobRunnerException extends GenericServiceException {
    public JobRunnerException() {
    }

    public JobRunnerException(String message) {
        super(message);
    }

    public JobRunnerException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobRunnerException(Throwable cause) {
        super(cause);
    }
}
