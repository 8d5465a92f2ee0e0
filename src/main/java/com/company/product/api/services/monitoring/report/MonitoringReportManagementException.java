/*
 * Checked exception for failures in the monitoring report remote API; each of its four
 * constructors passes the message and cause unchanged to Exception.
 */
package com.company.product.api.services.monitoring.report;

/**
 * Thrown by the remote API of the monitoring reports.
 */
@SuppressWarnings("serial")
public class MonitoringReportManagementException extends Exception {
    public MonitoringReportManagementException() {
    }

    public MonitoringReportManagementException(String message) {
        super(message);
    }

    public MonitoringReportManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public MonitoringReportManagementException(Throwable cause) {
        super(cause);
    }
}
