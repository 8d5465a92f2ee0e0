/*
 * Exception used by the notification report service to wrap whatever the settings update throws;
 * the four constructors pass message and cause straight to GenericServiceException.
 */
package com.company.product.services.notification.message.report;

import com.company.product.services.core.service.GenericServiceException;

public class NotificationReportServiceException extends GenericServiceException {

    public NotificationReportServiceException() {
        super();
    }

    public NotificationReportServiceException(String message) {
        super(message);
    }

    public NotificationReportServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotificationReportServiceException(Throwable cause) {
        super(cause);
    }
}
