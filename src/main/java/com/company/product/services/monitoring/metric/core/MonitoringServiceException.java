/*
 * Exception that MonitoringService methods throw after catching any Throwable; its four
 * constructors only forward the message and cause to GenericServiceException.
 */
package com.company.product.services.monitoring.metric.core;

import com.company.product.services.core.service.GenericServiceException;

public class MonitoringServiceException extends GenericServiceException {
    public MonitoringServiceException() {
    }

    public MonitoringServiceException(String message) {
        super(message);
    }

    public MonitoringServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public MonitoringServiceException(Throwable cause) {
        super(cause);
    }
}
