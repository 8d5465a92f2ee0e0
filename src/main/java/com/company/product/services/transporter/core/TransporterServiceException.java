/*
 * Service exception for transporter operations, extending GenericServiceException with four
 * constructors: none, message, message with cause, cause alone.
 */
package com.company.product.services.transporter.core;

import com.company.product.services.core.service.GenericServiceException;

public class TransporterServiceException extends GenericServiceException {

	public TransporterServiceException() {
	}

	public TransporterServiceException(String message) {
		super(message);
	}

	public TransporterServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public TransporterServiceException(Throwable cause) {
		super(cause);
	}
}
