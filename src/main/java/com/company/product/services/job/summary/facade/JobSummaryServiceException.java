/*
 * Exception type for the job summary facade with no state or behaviour of its own; each of its
 * four constructors hands message and cause unchanged to GenericServiceException.
 */
package com.company.product.services.job.summary.facade;

import com.company.product.services.core.service.GenericServiceException;

public class JobSummaryServiceException extends GenericServiceException {

	public JobSummaryServiceException() {
	}

	public JobSummaryServiceException(String message) {
		super(message);
	}

	public JobSummaryServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public JobSummaryServiceException(Throwable cause) {
		super(cause);
	}
}
