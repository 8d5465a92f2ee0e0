/*
 * Exception type for job execution step failures. Its four constructors only forward to
 * GenericServiceException, taking nothing, a message, a cause, or both.
 */
package com.company.product.services.job.executionStep;

import com.company.product.services.core.service.GenericServiceException;

public class JobExecutionStepServiceException extends GenericServiceException {

	public JobExecutionStepServiceException() {
		super();
	}

	public JobExecutionStepServiceException(String message) {
		super(message);
	}

	public JobExecutionStepServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public JobExecutionStepServiceException(Throwable cause) {
		super(cause);
	}

}
