/*
 * The checked exception for tape devices, also declared by the slot and drive queries of
 * TapeLibraryManagement. Its constructors forward message and cause to Exception.
 */
package com.company.product.api.services.tape.device;

/**
 * Thrown by the remote API of tape devices.
 */
@SuppressWarnings("serial")
public class TapeDeviceManagementException extends Exception {
    public TapeDeviceManagementException() {
    }

    public TapeDeviceManagementException(String message) {
        super(message);
    }

    public TapeDeviceManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeDeviceManagementException(Throwable cause) {
        super(cause);
    }
}
