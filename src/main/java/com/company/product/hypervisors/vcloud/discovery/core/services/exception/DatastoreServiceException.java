/*
 * GenericServiceException subtype that adds no state; its four constructors hand the message and
 * cause straight to the parent.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

public class DatastoreServiceException extends GenericServiceException {

	public DatastoreServiceException() {
	}

	public DatastoreServiceException(final String message) {
		super(message);
	}

	public DatastoreServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Keeps the given throwable as the cause.
	 */
	public DatastoreServiceException(final Throwable cause) {
		super(cause);
	}

}
