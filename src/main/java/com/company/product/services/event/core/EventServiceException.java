/*
 * Gives the event services one exception type for failures; every constructor only forwards its
 * message and cause to GenericServiceException and adds no state of its own.
 */
package com.company.product.services.event.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by EventService when an event can't be raised, stored or updated.
 */
public class EventServiceException extends GenericServiceException {

    public EventServiceException() {
        super();
    }

    public EventServiceException(String message) {
        super(message);
    }

    public EventServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public EventServiceException(Throwable cause) {
        super(cause);
    }
}
