/*
 * Checked exception that ActivityService and its integrations throw. Its four constructors only
 * pass the message and cause on to GenericServiceException, so the wrapped cause carries the real
 * failure.
 */
package com.company.product.services.activity.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Checked exception of ActivityService and its integrations.
 */
public class ActivityServiceException extends GenericServiceException {
    public ActivityServiceException() {
    }

    public ActivityServiceException(String message) {
        super(message);
    }

    public ActivityServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActivityServiceException(Throwable cause) {
        super(cause);
    }
}
