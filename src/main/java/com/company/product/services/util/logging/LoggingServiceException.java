/*
 * Holds only a cause, so its message is the cause's toString text.
 */
package com.company.product.services.util.logging;

/**
 * Checked exception for failures while changing the logging configuration.
 */
public class LoggingServiceException extends Exception {

    public LoggingServiceException(Throwable throwable) {
        super(throwable);
    }
}
