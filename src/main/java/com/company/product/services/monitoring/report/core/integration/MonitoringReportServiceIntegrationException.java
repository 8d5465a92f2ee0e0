package com.company.product.services.monitoring.report.core.integration;

/**
 * Checked, because it extends Exception directly. Every MonitoringReportServiceIntegration method
 * declares it.
 */
public class MonitoringReportServiceIntegrationException extends Exception {

	/**
	 * Constructor.
	 *
	 */
	public MonitoringReportServiceIntegrationException() {
		super();
	}

	/**
	 * Constructor.
	 *
	 * @param message
	 *            The exception message
	 */
	public MonitoringReportServiceIntegrationException(final String message) {
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @param message
	 *            The exception message
	 * @param cause
	 *            The exception cause
	 */
	public MonitoringReportServiceIntegrationException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor.
	 *
	 * @param cause
	 *            The exception cause
	 */
	public MonitoringReportServiceIntegrationException(final Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor.
	 *
	 * @param message
	 *            The exception message
	 * @param cause
	 *            The exception cause
	 * @param enableSuppression
	 *            Whether or not suppression is enabled or disabled
	 * @param writableStackTrace
	 *            Whether or not the stack trace should be writable
	 */
	public MonitoringReportServiceIntegrationException(final String message, final Throwable cause,
			final boolean enableSuppression, final boolean writableStackTrace) {
		// With enableSuppression false, addSuppressed has no effect. With writableStackTrace
		// false, no stack trace is captured and getStackTrace returns an empty array.
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
