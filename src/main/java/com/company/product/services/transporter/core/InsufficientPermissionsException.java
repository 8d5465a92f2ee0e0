/*
 * Marks a failure caused by too few rights on a transporter host. Its four constructors just pass
 * message and cause to GenericServiceException.
 */
package com.company.product.services.transporter.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown when the account used on a transporter host lacks the rights a step needs. It adds no state beyond
 * GenericServiceException, so callers recognise it by type alone.
 */
public class InsufficientPermissionsException extends GenericServiceException {
	public InsufficientPermissionsException() {
		super();
	}

	public InsufficientPermissionsException(
		String message
	) {
		super(message);
	}

	public InsufficientPermissionsException(
		String message,
		Throwable cause
	) {
		super(message, cause);
	}

	public InsufficientPermissionsException(
		Throwable cause
	) {
		super(cause);
	}
}
