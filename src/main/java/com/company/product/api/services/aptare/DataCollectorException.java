/*
 * Checked exception for data collector calls. Its four constructors hand the message and cause
 * unchanged to Exception; the empty one sets neither.
 */
package com.company.product.api.services.aptare;

/**
 * Thrown by the remote API of the data collector.
 */
@SuppressWarnings("serial")
public class DataCollectorException extends Exception {
    public DataCollectorException() {
    }

    public DataCollectorException(String message) {
        super(message);
    }

    public DataCollectorException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataCollectorException(Throwable cause) {
        super(cause);
    }
}
