package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Exception type with no added state. Each of its four constructors passes the message and cause
 * it receives straight to GenericServiceException.
 */
public class VpcServiceException extends GenericServiceException {

	public VpcServiceException() {
		super();
	}

	public VpcServiceException(final String message) {
		super(message);
	}

	public VpcServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public VpcServiceException(final Throwable cause) {
		super(cause);
	}
}
