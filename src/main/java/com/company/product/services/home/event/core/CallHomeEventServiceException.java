/*
 * Signals call-home event failures; each constructor just passes its message and cause to
 * GenericServiceException, and the send task checks it for connection errors.
 */
package com.company.product.services.home.event.core;

import com.company.product.services.core.service.GenericServiceException;

public class CallHomeEventServiceException extends GenericServiceException {

	public CallHomeEventServiceException() {
	}

	public CallHomeEventServiceException(String message) {
		super(message);
	}

	public CallHomeEventServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public CallHomeEventServiceException(Throwable cause) {
		super(cause);
	}

}
