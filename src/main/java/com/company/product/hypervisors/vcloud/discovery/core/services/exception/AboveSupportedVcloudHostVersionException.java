/*
 * Plain exception with the four usual constructors, passed straight to Exception. It extends
 * Exception directly, not GenericServiceException, so callers must catch or declare it.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

public class AboveSupportedVcloudHostVersionException extends Exception {

	/**
	 * Leaves both message and cause null.
	 */
	public AboveSupportedVcloudHostVersionException() {
	}

	public AboveSupportedVcloudHostVersionException(final String message) {
		super(message);
	}

	public AboveSupportedVcloudHostVersionException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public AboveSupportedVcloudHostVersionException(Throwable cause) {
		super(cause);
	}

}
