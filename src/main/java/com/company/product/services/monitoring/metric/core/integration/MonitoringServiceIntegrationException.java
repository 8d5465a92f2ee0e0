/*
 * Checked exception declared by every MonitoringServiceIntegration method. Each of its five
 * constructors passes its arguments straight to the matching Exception constructor, including the
 * one that sets suppression and a writable stack trace.
 */
package com.company.product.services.monitoring.metric.core.integration;

public class MonitoringServiceIntegrationException extends Exception {
	public MonitoringServiceIntegrationException() {
		super();
	}

	public MonitoringServiceIntegrationException(String message) {
		super(message);
	}

	public MonitoringServiceIntegrationException(String message, Throwable cause) {
		super(message, cause);
	}

	public MonitoringServiceIntegrationException(Throwable cause) {
		super(cause);
	}

	public MonitoringServiceIntegrationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
