/*
 * Plain exception mirroring AboveSupportedVcloudHostVersionException. It extends Exception
 * directly, so callers must catch or declare it.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

public class BelowSupportedVcloudHostVersionException extends Exception {

	/**
	 * Leaves both message and cause null.
	 */
	public BelowSupportedVcloudHostVersionException() {
	}

	public BelowSupportedVcloudHostVersionException(final String message) {
		super(message);
	}

	public BelowSupportedVcloudHostVersionException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public BelowSupportedVcloudHostVersionException(Throwable cause) {
		super(cause);
	}

}
