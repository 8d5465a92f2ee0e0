/*
 * Exception subclass of GenericServiceException with no state of its own; its four constructors
 * forward a message, a cause, both or neither to the matching superclass constructor.
 */
package com.company.product.services.transporter.core;

import com.company.product.services.core.service.GenericServiceException;

public class TransporterVmPoweredOffException extends GenericServiceException {
	public TransporterVmPoweredOffException() {
		super();
	}

	public TransporterVmPoweredOffException(
		String message
	) {
		super(message);
	}

	public TransporterVmPoweredOffException(
		String message,
		Throwable cause
	) {
		super(message, cause);
	}

	public TransporterVmPoweredOffException(
		Throwable cause
	) {
		super(cause);
	}
}
