/*
 * Plain exception type whose four constructors each forward the message and cause they receive to
 * GenericServiceException, adding no fields or logic.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class AmiServiceException extends GenericServiceException {

	public AmiServiceException() {
		super();
	}

	public AmiServiceException(final String message) {
		super(message);
	}

	public AmiServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public AmiServiceException(final Throwable cause) {
		super(cause);
	}
}
