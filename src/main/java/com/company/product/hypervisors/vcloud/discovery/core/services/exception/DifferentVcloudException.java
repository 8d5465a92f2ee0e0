package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/**
 * Exception extending Exception directly, with message and cause constructors only and no extra
 * state.
 */
public class DifferentVcloudException extends Exception {

	/**
	 * Leaves message and cause null.
	 */
	public DifferentVcloudException() {
	}

	public DifferentVcloudException(final String message) {
		super(message);
	}

	public DifferentVcloudException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public DifferentVcloudException(final Throwable cause) {
		super(cause);
	}

}
