/*
 * Exception thrown by the visual notification service; getNotificationState wraps any Throwable in
 * it through the cause constructor, and the others pass message and cause to
 * GenericServiceException.
 */
package com.company.product.services.notification.visual.core;

import com.company.product.services.core.service.GenericServiceException;

public class VisualNotificationServiceException extends GenericServiceException {

    public VisualNotificationServiceException() {
        super();
    }

    public VisualNotificationServiceException(String message) {
        super(message);
    }

    public VisualNotificationServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VisualNotificationServiceException(Throwable cause) {
        super(cause);
    }
}
