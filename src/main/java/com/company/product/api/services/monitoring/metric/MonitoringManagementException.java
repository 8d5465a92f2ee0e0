/*
 * Checked exception for failures in the monitoring metric remote API; each of its four
 * constructors passes the message and cause unchanged to Exception.
 */
package com.company.product.api.services.monitoring.metric;

/**
 * Thrown by the remote API of the monitoring metrics.
 */
@SuppressWarnings("serial")
public class MonitoringManagementException extends Exception {
    public MonitoringManagementException() {
    }

    public MonitoringManagementException(String message) {
        super(message);
    }

    public MonitoringManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public MonitoringManagementException(Throwable cause) {
        super(cause);
    }
}
