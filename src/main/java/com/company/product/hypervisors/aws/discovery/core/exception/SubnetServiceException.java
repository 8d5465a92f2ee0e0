package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Exception type with no fields. Its four constructors each pass the message and cause they
 * receive straight to the matching GenericServiceException constructor.
 */
public class SubnetServiceException extends GenericServiceException {

	public SubnetServiceException() {
		super();
	}

	public SubnetServiceException(final String message) {
		super(message);
	}

	public SubnetServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public SubnetServiceException(final Throwable cause) {
		super(cause);
	}
}
