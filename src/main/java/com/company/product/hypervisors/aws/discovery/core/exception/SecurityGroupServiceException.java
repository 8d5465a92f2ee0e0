package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Adds only a distinct type to GenericServiceException. Each of its four constructors forwards its
 * message and cause arguments straight to the superclass constructor.
 */
public class SecurityGroupServiceException extends GenericServiceException {

	public SecurityGroupServiceException() {
		super();
	}

	public SecurityGroupServiceException(final String message) {
		super(message);
	}

	public SecurityGroupServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public SecurityGroupServiceException(final Throwable cause) {
		super(cause);
	}
}
