/*
 * Service-level exception for monitoring reports whose four constructors pass message and cause
 * straight to GenericServiceException without adding any state.
 */
package com.company.product.services.monitoring.report.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class MonitoringReportServiceException extends GenericServiceException {

    public MonitoringReportServiceException() {
        super();
    }

    public MonitoringReportServiceException(String message) {
        super(message);
    }

    public MonitoringReportServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public MonitoringReportServiceException(Throwable cause) {
        super(cause);
    }
}
