/*
 * Adds no state of its own; its four constructors pass the message and cause straight to
 * GenericServiceException.
 */
package com.company.product.services.transporter.core.universal;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of creating or updating a universal transporter.
 */
public class UniversalTransporterServiceException extends GenericServiceException {
	public UniversalTransporterServiceException() {
		super();
	}

	public UniversalTransporterServiceException(
		String message
	) {
		super(message);
	}

	public UniversalTransporterServiceException(
		String message,
		Throwable cause
	) {
		super(message, cause);
	}

	public UniversalTransporterServiceException(
		Throwable cause
	) {
		super(cause);
	}
}
