/*
 * A checked exception, so both report methods must declare it. Its four constructors pass the
 * message and cause to Exception.
 */
package com.company.product.api.services.reporting;

/**
 * Thrown by the remote API of the reports.
 */
@SuppressWarnings("serial")
public class ReportingManagementException extends Exception {
    public ReportingManagementException() {
    }

    public ReportingManagementException(String message) {
        super(message);
    }

    public ReportingManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReportingManagementException(Throwable cause) {
        super(cause);
    }
}
