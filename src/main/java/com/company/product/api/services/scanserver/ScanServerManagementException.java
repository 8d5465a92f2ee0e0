/*
 * A checked exception, so every scan server API method must declare it. Its four constructors hand
 * the message and cause straight to Exception.
 */
package com.company.product.api.services.scanserver;

/**
 * Thrown by the remote API of scan servers.
 */
@SuppressWarnings("serial")
public class ScanServerManagementException extends Exception {
    public ScanServerManagementException() {
    }

    public ScanServerManagementException(String message) {
        super(message);
    }

    public ScanServerManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public ScanServerManagementException(Throwable cause) {
        super(cause);
    }
}
